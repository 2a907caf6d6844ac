/*
 * Builds the Service that handles an HTTP request and keeps a synchronized cache of built services
 * keyed by ServiceInfo. create picks a Simple, Multipart or Scheduled service from the request.
 * Any service that reports errors is wrapped in an ErrorService carrying a message for the user. A
 * service is cached only when a caller passes it to add and its info has a positive TTL. A later
 * create with such info then returns the cached service while the info can still live. Cache reads
 * and writes lock the same map, so concurrent requests can share one factory.
 */
package com.raldanor.server.services;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.service.ErrorService;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

public class DefaultServiceFactory implements ServiceFactory {

    /**
     * Default text for a multipart upload service that reports errors and has no error message of
     * its own.
     */
    private static final String NO_UPLOAD_MESSAGE       = "An error occurred while performing the upload.\n"
                                                        + "Please contact your EF Portal Administrator";

    private static final String CREATION_ERROR_MESSAGE  = "Encountered an error while creating your service\n"
                                                        + "Please contact your EF Portal Administrator";

    enum ServiceType {
        Simple, Multipart, Scheduled
    };

    /**
     * Entries expire lazily: one is removed only when find looks it up and sees that its info can
     * no longer live.
     */
    private static class ServiceMap extends HashMap<ServiceInfo, Service> {

        void add(ServiceInfo info, Service service) {
            put(info, service);
        }

        Service find(ServiceInfo info) {
            Service s = super.get(info);
            if (s != null) {
                // The expired entry is dropped so that create builds a fresh service instead of
                // returning a stale one.
                if (!info.canLive()) {
                    super.remove(info);
                    s = null;
                } else {
                    // A hit is flagged reusable before it is handed back, which marks it apart
                    // from a newly built service.
                    s.setReusable(true);
                }
            }
            return s;
        }
    }

    private final ServiceMap        services = new ServiceMap();

    private final AuthorizationManager authorizationManager;

    @Inject
    public DefaultServiceFactory(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    /**
     * The scheduled-request attribute wins over the body type, so a multipart POST that carries
     * EF_SCHEDULED_REQUEST still yields Scheduled. A missing content type falls through to Simple.
     */
    private ServiceType getServiceType(HttpServletRequest request) {
        ServiceType serviceType = ServiceType.Simple;

        if (request.getAttribute("EF_SCHEDULED_REQUEST") != null) {
            serviceType = ServiceType.Scheduled;
        } else {
            String contentType = request.getContentType();
            if (contentType != null && isMultipartContent(contentType)) {
                serviceType = ServiceType.Multipart;
            }
        }

        return serviceType;
    }

    private boolean isMultipartContent(String contentType) {
        /*
         * - RFC 1867, Form-based File Upload in HTML, specifies
         * "multipart/form-data" as content type used for file uploads - RFC
         * 2387, The MIME Multipart/Related Content-type, specifies
         * "multipart/related" as content type used when attaching binary files
         * (e.g. gif images) to html form posts
         */
        return contentType.startsWith("multipart/form-data") ||
                contentType.startsWith("multipart/related");
    }

    /**
     * The service's own error message is preferred when it is not void; the message passed in is
     * used only as a fallback.
     */
    private static Service wrapWithErrorService(Service service, String defaultErrorMsg) {
        String errorMsg = !Utils.isVoid(service.getErrorMessage()) ?
                            service.getErrorMessage() :
                            defaultErrorMsg;

        return new ErrorService(errorMsg, null, null, null, null, service);
    }

    @Override
    public Service create(SpoolerRepository spoolerRepository, HttpServletRequest request, ServiceInfo info) {

        //
        // Only checks if the "add" method returns a service
        //
        Service service = null;
        // Info with a TTL of zero or less is never looked up, which matches add, since add never
        // stores such services.
        if (info.TTL() > 0) {
            service = get(info);
            if (service != null) {
                getLog().debug("cache hit for URI (" + info.getURI() + ")");
                return service;
            }
        }

        //
        // Creation phase
        //
        switch (getServiceType(request)) {
            case Simple:
                service = new SimpleService(spoolerRepository, authorizationManager, request, info);
                if (service.hasErrors()) {
                    service = wrapWithErrorService(service, CREATION_ERROR_MESSAGE);
                } else if (getLog().isDebugEnabled()) {
                    getLog().debug("created new SimpleService, uri (" + info.getURI() + ")");
                }
                break;

            case Multipart:
                service = new MultipartService(spoolerRepository, authorizationManager, request, info);
                if (service.hasErrors()) {
                    service = wrapWithErrorService(service, NO_UPLOAD_MESSAGE);
                } else if (getLog().isDebugEnabled()) {
                    getLog().debug("created new MultipartService, uri ("
                            + info.getURI()
                            + ")");
                }
                break;

            case Scheduled:
                service = new ScheduledService(spoolerRepository, authorizationManager, request, info);
                if (service.hasErrors()) {
                    service = wrapWithErrorService(service, CREATION_ERROR_MESSAGE);
                } else if (getLog().isDebugEnabled()) {
                    getLog().debug("created new ScheduledService, uri ("
                            + info.getURI()
                            + ")");
                }
                break;

            // If this branch were reached, service would still be null and create would return
            // null.
            default:
                getLog().warn("Unexpected service type");
                break;
        }

        return service;
    }

    private Service get(ServiceInfo info) {
        Service service = null;
        // The whole find runs under the map's lock because it may remove an entry, and HashMap is
        // not safe for concurrent changes.
        synchronized (services) {
            service = services.find(info);
        }
        return service;
    }

    private void addImpl(ServiceInfo info, Service service) {
        synchronized (services) {
            services.add(info, service);
        }
    }

    /**
     * add the serviceInfo/service couple in the internal data structure
     * 
     * @param info
     * @param service
     */
    @Override
    public void add(ServiceInfo info, Service service) {
        // Services with a non-positive TTL are ignored without notice, so only those with a TTL
        // can be returned by a later create.
        if (info.TTL() > 0) {
            addImpl(info, service);
        }
    }

    /**
     * The logger is looked up on every call for the runtime class instead of being held in a
     * field.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
