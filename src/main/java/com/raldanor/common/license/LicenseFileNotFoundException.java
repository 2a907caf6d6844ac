package com.raldanor.common.license;

/**
 * Thrown when a license file is missing or cannot be read.
 */
public class LicenseFileNotFoundException extends StandardLicenseException {

    /**
     * Uses a generic message. The other constructor lets callers name the file.
     */
    public LicenseFileNotFoundException() {
        super("License file not found");
    }

    public LicenseFileNotFoundException(String msg) {
        super(msg);
    }
}
