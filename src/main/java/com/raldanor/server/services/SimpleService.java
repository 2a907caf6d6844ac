/*
 * Feeds AbstractService its parameters straight from the servlet request: names come from
 * getParameterNames and values from getParameterValues, so a repeated parameter keeps all of its
 * values.
 */
package com.raldanor.server.services;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

class SimpleService extends AbstractService 
{
    SimpleService(SpoolerRepository spoolerRepository,
                  AuthorizationManager      authorizationManager,
                  HttpServletRequest        request,
                  ServiceInfo               service)
    {
        super(spoolerRepository, authorizationManager, request, service);
    }

    @Override
    protected Enumeration<String> findParameterNames()
    {
        return request().getParameterNames();
    }

    @Override
    protected String[] findValues(String parameterName)
    {
        // The servlet API returns null here when the request has no parameter of this name.
        return request().getParameterValues(parameterName);
    }
}
