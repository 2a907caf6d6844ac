/*
 * Checked exception reporting that a service URI could not be found, optionally naming the sdf it
 * was looked up in.
 */
package com.raldanor.server.services;

import com.raldanor.common.utils.Utils;

public class ServiceNotFoundException extends Exception 
{
    public ServiceNotFoundException(String serviceURI)
    {
        super("Service ("+ serviceURI +") not found.");
    }

    public ServiceNotFoundException(String service_sdf, String serviceURI)
    {
        // The sdf clause is added only when the sdf is not void, and this message has no trailing
        // period.
        super("Service ("+ serviceURI +") not found" + (Utils.isVoid(service_sdf) ? "" : " from sdf ("+ service_sdf +")"));
    }
}
