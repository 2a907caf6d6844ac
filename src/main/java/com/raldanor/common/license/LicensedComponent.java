package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

/**
 * Represents a licensed component.
 * 
 */
public interface LicensedComponent {
    /**
     * Indicates if the current <code>HttpServletRequest</code>
     * requested the component.
     *
     * @param request The current non-<code>null</code> <code>HttpServletRequest</code>
     *         object.
     */
    public boolean isRequested(HttpServletRequest request);

    /**
     * Gets the component id.
     */
    public String getId();

    /**
     * Indicates if the component inhibits the use of the base EF license.
     */
    public boolean inhibitsBaseLicense();

    /**
     * Indicates if the component is a Plugin.
     */
    public boolean isPlugin();
}
