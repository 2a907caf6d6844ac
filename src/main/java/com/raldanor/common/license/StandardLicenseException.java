/*
 * A LicenseException subtype whose four constructors pass the message, cause or license straight
 * to LicenseException.
 */
package com.raldanor.common.license;

/**
 * A standard license error.
 */

public class StandardLicenseException extends LicenseException
{
    public StandardLicenseException()
    {
        super();
    }

    public StandardLicenseException(String msg)
    {
        super(msg);
    }

    public StandardLicenseException(String msg, Throwable throwable)
    {
        super(msg, throwable);
    }

    public StandardLicenseException(String msg, License license)
    {
        super(msg, license);
    }
}
