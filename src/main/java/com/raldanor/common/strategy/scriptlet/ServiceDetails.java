package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.MetadataInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * A restricted view over a ServiceInfo, exposing only the service URI and the
 * service metadata readable by the current user.
 */
public class ServiceDetails {
    // ------------------------------------------------------------------------

    /**
     * The actual object providing the service metadata stuff...
     */
    private final ServiceInfo serviceInfo;

    /**
     * Constructor
     *
     * @param preformedServiceInfo
     *            The ServiceInfo object from which details are to be obtained
     *
     * @throws IllegalArgumentException
     *             In case of illegal preformedServiceInfo: null or with null
     *             URI.
     */
    protected ServiceDetails(final ServiceInfo preformedServiceInfo) {
        // The URI check matters because hashCode, equals and toString all read the URI without a
        // null check.
        if (preformedServiceInfo == null) {
            throw new IllegalArgumentException("Null serviceInfo");
        }

        if (preformedServiceInfo.getURI() == null) {
            throw new IllegalArgumentException("ServiceInfo cannot have null URI");
        }

        this.serviceInfo = preformedServiceInfo;
    }

    // ------------------------------------------------------------------------

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    // ------------------------------------------------------------------------

    /**
     * Compute the hash code of the object.
     * <p>
     * We use the underlying ServiceInfo's URI to do so...
     *
     * @return the hash code
     */
    @Override
    public final int hashCode() {
        // The hash uses only the URI, matching equals. Two instances wrapping different
        // ServiceInfo objects with the same URI hash and compare equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + serviceInfo.getURI().hashCode();
        return result;
    }

    /**
     * Compare the current object against his parameter: the logical equality is
     * based on the underlying ServiceInfo objects' URI...
     *
     * @return true if the two objects are equal; false otherwise
     */
    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof ServiceDetails)) {
            return false;
        }

        final ServiceDetails other = (ServiceDetails) obj;
        // Only the URIs are compared; the rest of the ServiceInfo takes no part in equality.
        return serviceInfo.getURI().equals(other.serviceInfo.getURI());
    }

    // ------------------------------------------------------------------------

    /**
     * Get current user by looking through the current context.
     *
     * @return the current user
     */
    private static User getCurrentUser() {
        return ContextUtils.getContext().getUser();
    }

    /**
     * The service URI.
     *
     * @return the service URI.
     */
    public String getUri() {
        return serviceInfo.getURI();
    }

    /**
     * Get the metadata map of this service. The map contains all metadata
     * enabled to be read by the current user. Changes in the map are not
     * reflected into this object (copy).
     *
     * @return the map with the service metadata that the current user can read.
     */
    public final Map<String, String> getAllMetadata() {
        // A fresh map is built on every call, so callers may change it freely. If the filter
        // yields the same attribute twice, the later value wins.
        final Map<String, String> metadataMap = new HashMap<String, String>();

        // Holds the ServiceInfo's monitor while filtering and copying, so code that synchronizes
        // on the same ServiceInfo cannot run during the read.
        synchronized (serviceInfo) {
            for (final MetadataInfo metadata : AuthorizationChecks.filterReadableServiceMetadata(getCurrentUser(),
                serviceInfo, getLog())) {
                metadataMap.put(metadata.attribute(), metadata.value());
            }
        }

        return metadataMap;
    }

    /**
     * Get an attribute from these service metadata.
     *
     * @param attribute
     *            the attribute name
     * @return the value stored in this service metadata by the attribute key name
     */
    public final String getMetadata(final String attribute) {
        // The user is read before the lock is taken and reused for the warning below.
        final User user = getCurrentUser();
        synchronized (serviceInfo) {
            try {
                // Throws UnauthorizedOperationException when the user may not read this attribute;
                // that case is handled below.
                AuthorizationChecks.checkReadAuthorizationOnServiceMetadata(user, serviceInfo, attribute);

                final MetadataInfo m = serviceInfo.getMetadata(attribute);
                if (m == null) {
                    return null;
                }

                return m.value();
            } catch (final UnauthorizedOperationException e) {
                // An unauthorized read is logged and returns null, the same result as an attribute
                // that does not exist.
                getLog().warn(String.format("user: %s is not authorized to read metadata for spooler: %s",
                    user.getUsername(), attribute));
                return null;
            }
        }
    }

    /**
     * A nicer toString().
     *
     * @return the associated service URI.
     */
    @Override
    public final String toString() {
        return getUri();
    }

    // ------------------------------------------------------------------------
}
