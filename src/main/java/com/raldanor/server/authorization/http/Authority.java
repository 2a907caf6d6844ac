/*
 * Supplies the HTTP-header based authorization service to the inherited authority code through
 * createAuthorizationService.
 */
package com.raldanor.server.authorization.http;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.AbstractAuthority;

/**
 * Make use of Http Authentication to provide
 * the user property inside the container.
 */
public class Authority extends AbstractAuthority
{
    public
    Authority(final Log log, final ServiceDefinitionStore store, final ServiceExecutor executor)
    {
        super(log, store, executor);
    }

    @Override
    protected AuthorizationService createAuthorizationService()
    {
        // The service hands this name, http, to its base class as the service name.
        return new HttpAuthorizationService("http");
    }

}
