/*
 * Binds the generic authority to AFS by having createAuthorizationService return a new
 * AFSAuthorizationService tagged "afs". The log, service definitions and executor are passed
 * unchanged to the base class.
 */
package com.raldanor.server.authorization.afs;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.AbstractAuthority;

/**
 * The AFS Authority.
 */
public class Authority extends AbstractAuthority {

  /**
   * {@inheritDoc}
   */
  public Authority(final Log log, final ServiceDefinitionStore defs, final ServiceExecutor executor) {
    super(log, defs, executor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AuthorizationService createAuthorizationService() {
    return new AFSAuthorizationService("afs");
  }

}
