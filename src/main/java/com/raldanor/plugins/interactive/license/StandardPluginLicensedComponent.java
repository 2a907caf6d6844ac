/*
 * Registers the plugin's licensed component under a fixed component name by passing that name to
 * the shared base license class.
 */
package com.raldanor.plugins.interactive.license;

import com.raldanor.common.license.PluginLicensedComponent;

public class StandardPluginLicensedComponent extends PluginLicensedComponent {
    // licensed component name
    private static final String LICENSED_COMPONENT_NAME = "interactive";

    public StandardPluginLicensedComponent() {
        super(LICENSED_COMPONENT_NAME);
    }
}
