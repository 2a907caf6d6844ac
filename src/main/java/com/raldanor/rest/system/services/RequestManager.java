/*
 * Builds a ServiceDiscoveryServletRequest for an SDF URL around the current context's HTTP
 * request, then applies FilterUtils.setPluginPath to it before returning it.
 */
package com.raldanor.rest.system.services;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.server.filter.FilterUtils;

class RequestManager {

    ServiceDiscoveryServletRequest request(final String sdfURL) {
        final ServiceDiscoveryServletRequest request = new ServiceDiscoveryServletRequest(ContextUtils.getContext().getRequest(),
                sdfURL);
        FilterUtils.setPluginPath(request);
        return request;
    }

}
