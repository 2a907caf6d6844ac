/*
 * Exception for a license that does not match this product version; the default message names the
 * release, and package code can record the expected and actual values through the setters.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Version;

public class InvalidLicenseVersionException extends StandardLicenseException {

    private String expected;
    private String actual;

    public InvalidLicenseVersionException() {
        super("Invalid License for this product version (RaldaNor PRO, " + Version.RELEASE + ")");
    }

    public InvalidLicenseVersionException(final String msg) {
        super(msg);
    }

    public InvalidLicenseVersionException(final String msg, final License license) {
        super(msg, license);
    }

    public String getExpected() {
        return expected;
    }

    /**
     * Package-private, so only license code fills it; otherwise it stays null.
     */
    void setExpected(final String expected) {
        this.expected = expected;
    }

    public String getActual() {
        return actual;
    }

    void setActual(final String actual) {
        this.actual = actual;
    }

}
