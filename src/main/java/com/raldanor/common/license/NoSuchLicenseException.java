/*
 * Signals that a requested license was not found, with messages built from a license id or from
 * product, release and component.
 */
package com.raldanor.common.license;

public final class NoSuchLicenseException
        extends StandardLicenseException {
    public NoSuchLicenseException() {
        super("No such license");
    }

    public NoSuchLicenseException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public NoSuchLicenseException(String message) {
        super(message);
    }

    public NoSuchLicenseException(String message, String licenseId) {
        super(message + " - No such license (" + licenseId + ")");
    }

    /**
     * For example, product P, release 2 and component c give "No such license (P 2, c)".
     */
    public NoSuchLicenseException(String product, String release, String component) {
        super("No such license (" + product + " " + release + ", " + component + ")");
    }
}
