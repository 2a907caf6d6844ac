package com.raldanor.common.utils;

/**
 * Default implementation of EFSystemProperties.
 * It will just read the system properties.
 */
public class DefaultSystemProperties implements EFSystemProperties
{
    // -------------------------------------------------------------------------

    @Override
    public String getProperty(final String propertyName)
    {
        // Reads the live value on each call; an unset property gives null.
        return System.getProperty(propertyName);
    }

    // -------------------------------------------------------------------------
}
