package com.raldanor.common.license;

/**
 * This exception is thrown when the system where EFP is running is not valid.
 */

public class SystemValidationException extends LicenseException
{
    /**
     * RlmLicenseChecker turns this into NoSuchLicenseException when a checkout fails with it.
     */
    public SystemValidationException()
    {
        super();
    }

    public SystemValidationException(String msg)
    {
        super(msg);
    }

    public SystemValidationException(String msg, Throwable throwable)
    {
        super(msg, throwable);
    }

    public SystemValidationException(String msg, License license)
    {
        super(msg, license);
    }
}
