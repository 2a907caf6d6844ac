/*
 * A License whose tokens come from a license server rather than a local file. It passes no license
 * file to License, stores the server name, and rejects getLicenseFile.
 */
package com.raldanor.common.license;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Implementation of a license whose tokens are provided by a Reprise
 * license Manager (RLM) service.
 *
 */
public class RlmLicense
        extends License {
    private final String server;

    protected RlmLicense(Properties props, LicenseGroup licenseGroup, String server)
            throws InvalidLicenseException, InvalidLicenseAttributeException {
        super(props, licenseGroup, null);

        this.server = server;
    }

    protected String getLicenseServer() {
        return server;
    }

    @Override
    protected Method getPropertyChecker(String key)
            throws NoSuchMethodException {
        // For an RlmLicense instance this searches methods declared on License itself.
        // getDeclaredMethod does not look further up, so the named one-String method must be
        // declared there.
        return getClass().getSuperclass().getDeclaredMethod(getCheckMethod(key), String.class);
    }

    @Override
    protected LicenseFile getLicenseFile() {
        throw new IllegalArgumentException("License file not available for RLM license.");
    }
}
