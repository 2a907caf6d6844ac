/*
 * Resolves which plugin a servlet request targets. When the current context names a plugin path,
 * the id is that path's last segment. Otherwise it is the agent id of the service found, in a
 * lazily located ServiceDefinitionStore, under the request's _uri parameter, or null when none
 * matches. With debug logging on, every request attribute and parameter is logged first.
 */
package com.raldanor.common.license;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * PluginUtils class. Define utility methods to handle Plugins
 * and RaldaNor standard contexts.
 *
 */
public class PluginUtils {
    /**
     * Located on first use by getServiceDefinitionStore and then reused by every later call.
     */
    private static ServiceDefinitionStore store;

    private PluginUtils() {
        // Do nothing
    }

    private static Log getLog() {
        return LogFactory.getLog(PluginUtils.class);
    }

    /**
     * If the context defines a plugin path the method returns the name of its folder,
     * otherwise returns the agent id of the service requested.
     */
    public static String getPluginIdFromRequest(HttpServletRequest request) {
        dumpRequest(request);

        String pluginId;
        String pluginPath = ContextUtils.getContext().getPluginPath();

        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("pluginPath '%s'", pluginPath));
        }

        if (Utils.isVoid(pluginPath)) {
            pluginId = getAgentIdFromRequest(request);
        } else {
            // For example, a plugin path /opt/app/plugins/reports gives the id reports; File drops
            // a trailing separator, so reports/ gives the same id.
            pluginId = new File(pluginPath).getName();
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("pluginId '%s'", pluginId));
        }

        return pluginId;
    }

    public static String getAgentIdFromRequest(HttpServletRequest request) {
        /*
         * Extract the Service Definition related to the request
         */
        ServiceInfo serviceInfo = getServiceDefinitionStore().getService(request.getParameter("_uri"));
        // A _uri that matches no service definition yields null, which callers receive as the
        // plugin id.
        if (serviceInfo != null) {
            return serviceInfo.getAgentId();
        }
        getLog().debug("serviceInfo is null");
        return null;
    }

    private static ServiceDefinitionStore getServiceDefinitionStore() {
        if (store == null) {
            store = Utils.locate(ServiceDefinitionStore.class);
        }

        return store;
    }

    /**
     * All work happens only when debug is enabled; each parameter is logged with its first value
     * only.
     */
    private static void dumpRequest(HttpServletRequest request) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Request Dump:");

            Enumeration<String> attributeNames = request.getAttributeNames();

            while (attributeNames.hasMoreElements()) {
                String attributeName = attributeNames.nextElement();
                Object attributeValue = request.getAttribute(attributeName);

                getLog().debug("Attribute: " + attributeName + " = " + attributeValue);
            }

            Enumeration<String> parameterNames = request.getParameterNames();

            while (parameterNames.hasMoreElements()) {
                String parameterName = parameterNames.nextElement();
                Object parameterValue = request.getParameter(parameterName);

                getLog().debug("Parameter: " + parameterName + " = " + parameterValue);
            }
        }
    }
}
