package com.raldanor.server.filter;

import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.cache.MapCache;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.ServerUtils;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * utilities for filters
 */
public final class FilterUtils {

    /**
     * the variable in the session in which the cache instance is stored
     */
    public static final String CACHE = "com.raldanor.server.filter.RaldaNorCacheFilter.CACHE";

    /**
     * request parameter used for defining the URI of the previously loaded service
     */
    private static final String URI ="_uri";

    /**
     * avoids instantiation of this class
     */
    private FilterUtils() {
    }

    /**
     * checks if the service defined by the full file pathname is an SDF
     *
     * @param path the value defining the full file pathname
     * @return true if the path is an SDF, false otherwise
     */
    private static boolean isSDF(final String path) {
        // Only a name ending in ".xml" counts as an SDF; a void path is never one.
        return !Utils.isVoid(path) && path.endsWith(".xml");
    }

    /**
     * finds and sets the plugin path in the http servlet request and also
     * ContextUtils.getContext().PluginPath and ContextUtils.getContext().CallingPluginPath.
     *
     * @param request the HTTP servlet request
     */
    public static void setPluginPath(final HttpServletRequest request) {
        setPluginPath(request, ServerUtils.getContext());
    }

    /**
     * finds and sets the plugin path in the http servlet request and also
     * ContextUtils.getContext().PluginPath and ContextUtils.getContext().CallingPluginPath.
     *
     * @param request the HTTP servlet request
     * @param servletContext the servlet context
     */
    public static void setPluginPath(final HttpServletRequest request, final ServletContext servletContext) {

        // Stays null when there is no "_uri" parameter or the service is unknown, so the
        // request-derived file below is used.
        String filePath = null;

        // "_uri" names a service loaded earlier; when that service is found, its definition file
        // takes precedence over the file derived from the request.
        String uri = request.getParameter(URI);

        if (!Utils.isVoid(uri)) {
            ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
            ServiceInfo serviceInfo = store.getService(uri);
            if (serviceInfo != null) {
                filePath = serviceInfo.getFile();
            } else {
                getlog().info("The service with URI (" + uri + ") has not been loaded");
            }
        }

        // This also covers a found service whose file is void.
        if (Utils.isVoid(filePath)) {
            filePath = ServerUtils.getFileFromRequest(request, false, servletContext);
        }

        getlog().debug("plugin path (" + filePath + ")");

        // Only an SDF path sets the plugin attributes. Any other path removes EF_PLUGIN_PATH, so a
        // value set earlier on this request does not remain.
        if (isSDF(filePath)) {
            filePath = Utils.findPluginRoot(filePath);
            getlog().debug("EF_PLUGIN_PATH (" + filePath + ")");
            // When no plugin root is found, nothing is set and any existing EF_PLUGIN_PATH is left
            // in place.
            if (filePath != null) {
                request.setAttribute("EF_PLUGIN_PATH", filePath);
                ContextUtils.getContext().setPluginPath(filePath);
                // The calling plugin path always comes from the request itself, not from the
                // "_uri" service. The two roots differ when "_uri" points into another plugin.
                ContextUtils.getContext().setCallingPluginPath(
                    Utils.findPluginRoot(ServerUtils.getFileFromRequest(request, false, servletContext)));
            }
        } else {
            request.removeAttribute("EF_PLUGIN_PATH");
        }
    }

    /**
     * checks if the passed servlet request is a HTTP servlet request
     * @param request the servlet request to check
     * @return true if the servlet request is HTTP, false otherwise
     */
    public static boolean isHTTPRequest(final ServletRequest request) {
        return request instanceof HttpServletRequest;
    }

    /**
     * adds a cache object to the session and locates
     * a cache manager and sets the instance in the cache manager
     *
     * @param request the servlet request
     * @return the cache instance, never null
     */
    public static Cache addCache(final HttpServletRequest request) {
        // locates the cache manager
        CacheManager manager = Utils.locate(CacheManager.class);
        return addCache(request, manager);
    }

    /**
     * adds a cache object to the session and passes the cache
     * to the passed cache manager
     *
     * @param request the servlet request
     * @param manager the cache manager
     * @return the cache instance, never null
     */
    public static Cache addCache(HttpServletRequest request, CacheManager manager) {

        // getSession() creates a session when none exists, so every call leaves the request with a
        // session.
        HttpSession session = request.getSession();

        // check if the cache is in the session context
        Cache cache = (Cache)session.getAttribute(CACHE);

        getlog().debug("found cache (" + cache + ") in session");

        // The first call in a session creates the MapCache, and later calls reuse it, so its
        // content lives as long as the session. The manager is handed the cache on every call,
        // found or new.
        if (cache == null) {
            cache = new MapCache();
            session.setAttribute(CACHE, cache);
            getlog().debug("added cache (" + cache + ") to session");
        }

        // set cache
        manager.set(cache);

        return cache;
    }

    /**
     * gets an instance of a log for this class
     *
     * @return the instance of a log
     */
    private static Log getlog() {
        return LogFactory.getLog(FilterUtils.class);
    }
}
