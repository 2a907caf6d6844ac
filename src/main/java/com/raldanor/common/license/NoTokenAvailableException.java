/*
 * Signals that a license has no free tokens; the license-based constructor reports the license id
 * and its total units.
 */
package com.raldanor.common.license;

public class NoTokenAvailableException
        extends SevereLicenseException {
    public NoTokenAvailableException() {
        super("No license tokens available");
    }

    /**
     * The license must be non-null, since id() and getUnits() are read to build the message.
     */
    public NoTokenAvailableException(License license) {
        super("No available tokens for license id ("
                + license.id() + ") - Total tokens ("
                + license.getUnits() + ")",
                license);
    }

    public NoTokenAvailableException(String message) {
        super(message);
    }

    public NoTokenAvailableException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
