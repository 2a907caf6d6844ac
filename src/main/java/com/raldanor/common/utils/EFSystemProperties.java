package com.raldanor.common.utils;

/**
 * Provides the values of system properties.
 *
 */
public interface EFSystemProperties
{
    // ------------------------------------------------------------------------
    /**
     * Retrieve the value of a specific system property.
     *
     * @param propertyName
     *            The name of the property to retrieve.
     *
     * @return the value of the system property.
     *
     */
    String getProperty(String propertyName);

    // ------------------------------------------------------------------------
}
