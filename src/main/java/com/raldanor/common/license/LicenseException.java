package com.raldanor.common.license;

/**
 * The base class of the license errors, optionally bound to the license they concern.
 */
public class LicenseException extends Exception {

    /** The license this error concerns, if any */
    protected License license;

    public LicenseException() {
        super();
    }

    public LicenseException(String msg) {
        super(msg);
    }

    public LicenseException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * Binds the error to the license it concerns. The other constructors leave license null.
     */
    public LicenseException(String msg, License license) {
        super(msg);
        this.license = license;
    }
}
