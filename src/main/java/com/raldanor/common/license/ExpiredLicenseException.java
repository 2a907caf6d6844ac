/*
 * Signals an expired license, with either a fixed message or one naming the expiry day, formatted
 * by LicenseUtil.DAY_DATE_FORMAT, together with the license.
 */
package com.raldanor.common.license;

import java.util.Date;

/**
 * Exception thrown when a license has expired.
 */
public class ExpiredLicenseException extends StandardLicenseException {

  public ExpiredLicenseException() {
    super("The license expired!");
  }

  public ExpiredLicenseException(final Date expirationDate, final License license) {
    super(formatMessage(expirationDate),license);
  }

  private static String formatMessage(final Date expDate) {
    return String.format("The license expired on (%s)",LicenseUtil.DAY_DATE_FORMAT.format(expDate));
  }
}
