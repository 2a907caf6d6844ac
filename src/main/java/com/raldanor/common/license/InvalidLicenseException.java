/*
 * Exception for an invalid software license; its constructors take a message, a cause or the
 * offending License, and fall back to a generic message.
 */
package com.raldanor.common.license;

@SuppressWarnings("serial")
public final class InvalidLicenseException extends StandardLicenseException {
    public InvalidLicenseException() {
        this("Invalid software license");
    }

    public InvalidLicenseException(final String msg) {
        super(msg);
    }

    public InvalidLicenseException(final String msg, final Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * Keeps the offending license together with the default message.
     */
    public InvalidLicenseException(final License license) {
        super("Invalid software license", license);
    }

    public InvalidLicenseException(final String msg, final License license) {
        super(msg, license);
    }
}
