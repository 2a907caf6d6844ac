/*
 * Plugs the token-file check into the authority framework: the inherited authority code gets its
 * authorization service from createAuthorizationService, which here yields an
 * EFTokenAuthorizationService.
 */
package com.raldanor.server.authorization.eftoken;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.AbstractAuthority;

/**
 * Alternative authority implementation, make use of a token file to validate
 * the session.
 */
public class Authority extends AbstractAuthority
{
    public
    Authority(final Log log, final ServiceDefinitionStore store, final ServiceExecutor executor)
    {
        super(log, store, executor);
    }

    @Override
    protected AuthorizationService
    createAuthorizationService()
    {
        // Each call builds a fresh service, so no token or error state is shared between the
        // services it returns.
        return new EFTokenAuthorizationService();
    }
}
