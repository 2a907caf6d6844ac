/*
 * Severe exception for a license defined more than once: repeated inside one file, spread over two
 * files, or found on two license servers.
 */
package com.raldanor.common.license;

/**
 * This class is responsible to handle exceptions related to licenses conflicts.
 */
public class LicenseConflictException extends SevereLicenseException {

    public LicenseConflictException() {
        super("Conflicts in licenses have been found");
    }

    /**
     * The license must have a license file, because its path is read while the message is built.
     */
    public LicenseConflictException(final License license) {
        super("License with id (" + license.id() + ") from file (" + license.getLicenseFile().getPath()
                + ") has multiple entries", license);
    }

    public LicenseConflictException(final License license1, final License license2) {
        super("License with id (" + license1.id() + ") has been defined in file (" + license1.getLicenseFile().getPath()
                + ") and also in file (" + license2.getLicenseFile().getPath() + ')');
    }

    /**
     * This variant names the license servers instead of file paths.
     */
    public LicenseConflictException(final RlmLicense license1, final RlmLicense license2) {
        super("License with id (" + license1.id() + ") has been defined on server (" + license1.getLicenseServer()
                + ") and also on server (" + license2.getLicenseServer() + ')');
    }

}
