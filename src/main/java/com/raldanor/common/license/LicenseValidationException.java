/*
 * Signals a failed license validation; each constructor passes a message, and optionally the
 * license or a cause, straight to LicenseException.
 */
package com.raldanor.common.license;

public class LicenseValidationException
        extends LicenseException {

    public LicenseValidationException(String message) {
        super(message);
    }

    public LicenseValidationException(String message, License license) {
        super(message, license);
    }

    public LicenseValidationException(String message, Throwable throwable) {
        super(message, throwable);

    }
}
