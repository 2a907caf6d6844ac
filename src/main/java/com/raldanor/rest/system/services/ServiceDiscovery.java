package com.raldanor.rest.system.services;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.rest.RestUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Entry point for discovery. It trims its inputs and hands the work to the server and the service
 * manager.
 */
public class ServiceDiscovery {

    private final RaldaNorServer server;
    private final RequestManager requestManager = new RequestManager();

    private final ServiceManager serviceManager;

    /**
     * Creates the service discovery, wiring its collaborators from the located
     * components.
     */
    public ServiceDiscovery() {
        // All collaborators are located once here. The server and the service manager share the
        // same transformer, store and request manager.
        final DocParser parser = Utils.locate(DocParser.class);
        final DocTransformer transformer = Utils.locate(DocTransformer.class);
        final SdfTransformer sdfTransformer = new SdfTransformer(parser, transformer, Utils
                .locate(DocumentCache.class));
        final ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
        this.server = new RaldaNorServer(Utils.locate(RaldaNor.class), requestManager, store, sdfTransformer, Utils
                .locate(AuthorizationManager.class));
        serviceManager = new ServiceManager(server, sdfTransformer, store);
    }

    /**
     * Initialize a service in the back-end services
     * 
     * @param sdfURL
     *            the full URL pointing to a service definition file
     * @param serviceID
     *            the service ID
     * @param credentials
     *            the user credentials needed to establish a new session on the
     *            back-end services
     * @throws InvalidServiceID
     *             if the service with serviceID is not found
     * @throws InvalidCredentials
     *             if the authentication failed against the back-end services
     * @throws RaldaNorInternalException
     *             in case of internal errors in RaldaNor Services
     */
    public void initSession(final String sdfURL,
            final String serviceID,
            final Credentials[] credentials)
            throws InvalidServiceID, InvalidCredentials, RaldaNorInternalException {

        // StringUtils.trim passes null through as null.
        final String sdf = StringUtils.trim(sdfURL);
        final String service = StringUtils.trim(serviceID);
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("sdf: %s, id: %s, credentials: %s", sdf, service,
                    ServiceUtils.toString(credentials)));
        }

        // The request is built from the current context before authentication, which uses it.
        final ServiceDiscoveryServletRequest request = requestManager.request(sdf);
        server.authenticate(sdf, service, request, credentials);
        if (RestUtils.log().isInfoEnabled()) {
            // %S writes the service id in upper case in this log line only.
            RestUtils.log().info(String.format("New Session on: %s - service: %S", sdf, service));
        }
    }

    /**
     * Returns the collection of service definitions from a specific SDF
     * 
     * @param sdfURL
     *            the full URL pointing to a service definition file
     * 
     * @see ServiceDescription
     * @return the collection of service definitions from a specific SDF
     * @throws RaldaNorInternalException
     *             in case of internal errors in RaldaNor Services
     */
    public ServiceDescription[] getServices(final String sdfURL)
            throws RaldaNorInternalException {

        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("sdf: %s", sdfURL));
        }

        // A null sdfURL stays null after trimming.
        return serviceManager.getServices(StringUtils.trim(sdfURL));
    }

    /**
     * Returns a single service definition
     * 
     * @param sdfURL
     *            the full URL pointing to a service definition file
     * @param serviceID
     *            the service ID
     * 
     * @see ServiceDescription
     * @return a single service definition
     * @throws InvalidSDF
     *             if the service definition file has not been found
     * @throws InvalidServiceID
     *             if the service definition has not been found inside the
     *             service definition file
     * @throws RaldaNorInternalException
     *             in case of internal errors in RaldaNor Services
     */
    public ServiceDescription getService(final String sdfURL,
            final String serviceID)
            throws InvalidSDF, InvalidServiceID, RaldaNorInternalException {

        final String sdf = StringUtils.trim(sdfURL);
        final String service = StringUtils.trim(serviceID);
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("sdf: %s, id: %s", sdf, service));
        }

        return serviceManager.getService(sdf, service);
    }
}
