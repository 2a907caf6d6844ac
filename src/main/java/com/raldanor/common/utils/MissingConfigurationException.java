package com.raldanor.common.utils;

/**
 * Thrown when a required configuration setting is absent or unusable.
 */
public class MissingConfigurationException
    extends Exception
{
    /**
     * Checked, so every caller must catch or declare it.
     */
    public MissingConfigurationException(final String message)
    {
        super(message);
    }
}
