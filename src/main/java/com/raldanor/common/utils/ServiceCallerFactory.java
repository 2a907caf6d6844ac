package com.raldanor.common.utils;

public class ServiceCallerFactory {

    /**
     * Create a new ServiceCaller for sdfId and serviceUri
     *
     * @param sdfId
     * @param serviceUri
     * @return a ServiceCaller for the provided sdfId and serviceUri
     */
    public static ServiceCaller newCaller(final String sdfId,
            final String serviceUri) {
        // Throws IllegalArgumentException when the definition store has no such service.
        return new SimpleServiceCaller(sdfId, serviceUri);
    }

    /**
     * Create a new ServiceCaller executing as user for sdfId and serviceUri.
     *
     * @param user username
     * @param sdfId
     * @param serviceUri
     * @return a ServiceCaller for the provided sdfId and serviceUri executing as user
     */
    public static ServiceCaller newCaller(final String user,
            final String sdfId,
            final String serviceUri) {
        // A null or void user gives the same caller as the two-argument overload.
        if (Utils.isVoid(user)) {
            return new SimpleServiceCaller(sdfId, serviceUri);
        } else {
            return new AsUserServiceCaller(user, sdfId, serviceUri);
        }
    }
}
