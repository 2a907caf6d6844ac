/*
 * Configures the operating-system authorization service for AFS. It supplies the login dialog
 * title and a default binary directory under the expanded EF_ROOT plugin path. The command script
 * is built by appending the afs.auth executable name to whatever bin() returns.
 */
package com.raldanor.server.authorization.afs;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.os.OperatingSystemAuthorizationService;

/**
 * The AFS Authorization Service.
 */
public class AFSAuthorizationService extends OperatingSystemAuthorizationService {

  private static final long serialVersionUID = -859216132785585617L;
  private static final String AUTH_EXEC = "afs.auth ";

  /**
   * {@inheritDoc}
   */
  public AFSAuthorizationService(final String tag) {
    super(tag);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "AFSAuthorizationService";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String createCommandScript() {
    // AUTH_EXEC ends with a space, so anything appended to the returned string becomes a separate
    // word.
    return bin() + AUTH_EXEC;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String createTitle() {
    return "title=\"Login to the AFS operating system\"";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String createDefaultBin() {
    return Utils.expand("${EF_ROOT}/plugins/afs/bin/");
  }

}
