package com.raldanor.server.authorization.certificate;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.os.FlexibleOperatingSystemAuthorizationService;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

/**
 * The Certificate Authentication Service.
 */
public class CertificateAuthorizationService extends FlexibleOperatingSystemAuthorizationService {

  /**
   * The userCertificate property default child name.
   */
  static final String USER_CERTIFICATE = ".userCertificate";

  /**
   * The Serial ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The default Login. For the Certificate Authority it is just an error.
   */
  private static final String DEFAULT_LOGIN =
      "<ef:error xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">\n"
          + "  <ef:title>Certificate Authentication Error</ef:title>\n"
          + "  <ef:message>The Web Server should require Certificate Authentication!</ef:message>\n" + "</ef:error>";

  /**
   * {@inheritDoc}
   */
  public CertificateAuthorizationService(final String tag) {
    super(tag);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String createDefaultLogin() {
    return DEFAULT_LOGIN;
  }

  /**
   * Return the username, taken from the CN of the client certificate or from the request.
   * 
   * @param request the HTTP request
   * @return the username.
   */
  @Override
  protected String getUsername(final HttpServletRequest request) {
    String username = "";

    // When the userCertificate class property is true, the username is the certificate CN.
    // Otherwise the parent reads it from the request.
    if (Utils.isTrue(getClassProperty(USER_CERTIFICATE))) {
      X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
      String dn = "";

      try {
        // The first element of the chain is the client's own certificate. An empty array throws
        // IndexOutOfBoundsException, which is handled below.
        dn = certs[0].getSubjectX500Principal().getName();

        if (getLog().isDebugEnabled()) {
          getLog().debug(String.format("Found DN from client certificate (%s)", dn));
        }

        LdapName ln = new LdapName(dn);

        // getRdns lists RDNs from right to left and the last CN seen wins. For
        // "CN=alice,OU=x,CN=org" the list is CN=org, OU=x, CN=alice, so the result is "alice".
        for (Rdn rdn : ln.getRdns()) {
          if (getLog().isDebugEnabled()) {
            getLog().debug(
                String.format("Found RDN from client certificate with type (%s) and value (%s)", rdn.getType(),
                    rdn.getValue()));
          }
          if (rdn.getType().equalsIgnoreCase("CN")) {
            username = rdn.getValue().toString();
          }
        }
      } catch (InvalidNameException ine) {
        // log the error and use empty username
        getLog().error(String.format("Unable to parse a valid DN from certificate, it was (%s)", dn), ine);
      } catch (IndexOutOfBoundsException ioobe) {
        // log the error and use empty username
        getLog().error("No client certificate found", ioobe);
      }

      // An empty username marks the service as failed, but the empty string is still returned.
      if (Utils.isVoid(username)) {
        setError(true);
        addErrorMessage("Username from Certificate is empty", "");
        getLog().error(String.format("Unable to get username from certificate with DN (%s)", dn));
      }

      getLog().info(String.format("Found username (%s) from client certificate", username));
    } else {
      username = super.getUsername(request);
      getLog().info(String.format("Found username (%s) from request parameter", username));
    }

    return username;
  }

  /**
   * Credentials are parsed only when client certificates are not used.
   */
  @Override
  protected void parseCredentials() {
    // In certificate mode the credentials are just the CN (see getClientCredentials), so nothing
    // is parsed from the request.
    if (!Utils.isTrue(getClassProperty(USER_CERTIFICATE))) {
      // call up to super object since we aren't using certificates
      super.parseCredentials();
    }
  }

  /**
   * Support client certificate authentication.
   * 
   * @param username the login username
   * @param request the HTTP request
   * @return a new credentials list.
   */
  @Override
  protected List<String> getClientCredentials(final String username, final HttpServletRequest request) {
    List<String> credentialList = new ArrayList<String>();
    if (Utils.isTrue(getClassProperty(USER_CERTIFICATE))) {
      // In certificate mode the only credential is the username taken from the CN.
      credentialList.add(username);
    } else {
      credentialList = super.getClientCredentials(username, request);
    }
    return credentialList;
  }

}
