package com.raldanor.common.license;

/**
 * This exception is thrown when some severe error prevents the system to
 * work properly.
 */

public class SevereLicenseException extends LicenseException
{
    /**
     * Extends LicenseException, so handlers for LicenseException also catch it.
     */
    public SevereLicenseException()
    {
        super();
    }

    public SevereLicenseException(String msg)
    {
        super(msg);
    }

    public SevereLicenseException(String msg, Throwable throwable)
    {
        super(msg, throwable);
    }

    public SevereLicenseException(String msg, License license)
    {
        super(msg, license);
    }
}
