/*
 * Base for plugin-supplied licensed components: it fixes isPlugin to true and leaves the base
 * license usable. A request counts as its own when the plugin id resolved from the request equals
 * the id given at construction.
 */
package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for licensed components provided by plugins.
 *
 */
public abstract class PluginLicensedComponent implements LicensedComponent {
    private final String id;

    protected PluginLicensedComponent(String id) {
        this.id = id;
    }

    @Override
    public boolean inhibitsBaseLicense() {
        // Plugin does not inhibit the base License
        return false;
    }

    @Override
    public final boolean isPlugin() {
        return true;
    }

    @Override
    public final String getId() {
        return id;
    }

    protected static String getRequestPluginId(HttpServletRequest request) {
        return PluginUtils.getPluginIdFromRequest(request);
    }

    @Override
    public boolean isRequested(HttpServletRequest request) {
        // The id must be non-null; a null resolved plugin id simply yields false.
        return id.equals(getRequestPluginId(request));
    }
}
