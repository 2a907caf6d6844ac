package com.raldanor.common.service;

import javax.servlet.http.HttpServletRequest;

/**
 * ServiceFactory. Builds Service object from a ServiceInfo instance
 */
public interface ServiceFactory {

    /**
     * Builds Service object from ServiceInfo and SpoolerRepository. The
     * SpoolerRepository will be used by build() to find, build and pre-resolve
     * the SpoolerInfo instance found in ServiceInfo
     * 
     * @param spoolerRepository
     *            the SpoolerRepository instance to use to build the Spooler info
     * @param request
     *            the HTTP request
     * @param info
     *            the ServiceInfo
     * @return the service instance
     */
    Service create(SpoolerRepository spoolerRepository, HttpServletRequest request, ServiceInfo info);

    /**
     * Adds a Service object to the ServiceInfo
     * 
     * @param info
     *            the ServiceInfo
     * @param td
     *            the Service
     */
    void add(ServiceInfo info, Service td);
}
