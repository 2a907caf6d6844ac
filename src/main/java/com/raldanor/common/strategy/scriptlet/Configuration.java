package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.MissingConfigurationException;

/**
 * The EF Portal configuration settings a scriptlet can read.
 */
public class Configuration {

    /**
     * The available settings.
     */
    public enum Setting {
        EF_DB_URL,
        EF_DB_USER_NAME,
        EF_DB_USER_PASSWORD,
        EF_DB_DRIVER
    }

    /**
     * Returns the value of a setting.
     *
     * @param setting the setting
     * @return its value
     * @throws MissingConfigurationException if the setting cannot be read
     */
    public String getSetting(final Setting setting) throws MissingConfigurationException {
        switch (setting) {
            case EF_DB_URL:
                return com.raldanor.server.Configuration.getDbURL();
            case EF_DB_USER_NAME:
                return com.raldanor.server.Configuration.getDbUserName();
            case EF_DB_USER_PASSWORD:
                return com.raldanor.server.Configuration.getDbUserPassword();
            // Reached by EF_DB_DRIVER and by any constant added later without its own case, which
            // would return the driver. A new setting needs its own case.
            default:
                return com.raldanor.server.Configuration.getDbDriver();
        }
    }
}
