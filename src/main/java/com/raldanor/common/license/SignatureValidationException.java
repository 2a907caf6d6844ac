package com.raldanor.common.license;

/**
 * This exception is thrown when a license signature cannot be validated.
 */

public class SignatureValidationException extends Exception
{
    /**
     * Extends Exception directly, so handlers for LicenseException do not catch it.
     */
    public SignatureValidationException(String message)
    {
        super(message);
    }

    public SignatureValidationException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
