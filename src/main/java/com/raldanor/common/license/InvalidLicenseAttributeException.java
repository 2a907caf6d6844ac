/*
 * Exception for a license attribute that fails validation, optionally naming the attribute in its
 * message.
 */
package com.raldanor.common.license;

public class InvalidLicenseAttributeException extends StandardLicenseException {
    public InvalidLicenseAttributeException() {
        super("Invalid License attribute.");
    }

    public InvalidLicenseAttributeException(final String attribute) {
        super("Invalid License attribute (" + attribute + ")");
    }
}
