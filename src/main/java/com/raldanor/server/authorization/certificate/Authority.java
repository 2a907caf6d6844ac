/*
 * Gates the generic authority on TLS client certificates. A request goes to the base authorization
 * only when the servlet container has attached at least one X.509 certificate. Otherwise it gets a
 * NoService failure naming this class's authorize method. The service this authority creates is a
 * CertificateAuthorizationService tagged "certificate".
 */
package com.raldanor.server.authorization.certificate;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.AbstractAuthority;
import com.raldanor.server.authorization.NoService;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
  public AuthorizationService authorize(final String servletPath, final HttpServletRequest request,
      final HttpServletResponse response) {
    // make sure that a certificate was provided by the client
    X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

    // A null attribute and an empty array both count as no certificate. The container exposes the
    // client chain under the standard javax.servlet.request.X509Certificate attribute.
    if (certs != null && certs.length > 0) {
      return super.authorize(servletPath, request, response);
    } else {
      return new NoService("certificate", "Authentication Client/Server via Certificate failed", this.getClass()
          .getName()
          + ".authorize");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AuthorizationService createAuthorizationService() {
    return new CertificateAuthorizationService("certificate");
  }

}
