package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.PathInformation;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * adds the plugin path and find and convert the path
 */
public class RaldaNorPathFilter extends RaldaNorPathBasedFilter{

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter(
        ServletRequest request,
        ServletResponse response,
        FilterChain chain)
    throws IOException, ServletException {

        // The plugin path is set on every filterable HTTP request, before conversion, even when a
        // redirect follows.
        addPluginPath(request);

        boolean continueFilter = true;

        // isPathConversionNeeded is only true for HTTP requests, which makes the casts here valid.
        if (isPathConversionNeeded(request)){
            continueFilter = handleConvertedPath((HttpServletRequest)request, (HttpServletResponse)response);
        }

        // After a redirect the chain is not invoked.
        if (continueFilter) {
            chain.doFilter(request, response);
        }
    }

    /**
     * adds the plugin path if the request is http and
     * the path is filterable
     *
     * @param request the http servlet request
     */
    private void addPluginPath(ServletRequest request) {

        if ( FilterUtils.isHTTPRequest(request) ) {
            HttpServletRequest hRequest = (HttpServletRequest)request;
            if ( isFilterable(hRequest) ) {
                setPluginPath(hRequest);
            }
        }
    }

    /**
     * exposing this method for testing
     *
     * @param hRequest the request object
     * @see com.raldanor.server.filter.FilterUtils#setPluginPath(javax.servlet.http.HttpServletRequest)
     */
    void setPluginPath(HttpServletRequest hRequest) {
        FilterUtils.setPluginPath(hRequest);
    }

    /**
     * exposing this method for testing
     * @param request the http servlet request
     * @return the holder of the conversion information
     * @see com.raldanor.server.utils.ServerUtils#convertPath(javax.servlet.http.HttpServletRequest)
     */
    PathInformation convertPath(HttpServletRequest request){
        return ServerUtils.convertPath(request);
    }

    /**
     * find if the path meets the requirement to be filtered
     * based on the filtering process defined in
     * {@link com.raldanor.server.filter.RaldaNorPathBasedFilter}
     *
     * @param request the http servlet request
     * @return true if the path can be filtered, false otherwise
     * @see com.raldanor.server.filter.RaldaNorPathBasedFilter#isFilterable(String)
     */
    private boolean isFilterable(HttpServletRequest request) {
        return isFilterable(findPath(request));
    }

    /**
     * handles the path by converting it
     * @param request the http request
     * @param response the http response
     * @throws IOException if an error occurs in the sendRedirect
     * @return true if the filter chain is to be continued, false otherwise
     *
     * @see com.raldanor.server.filter.RaldaNorPathFilter#convertPath(HttpServletRequest)
     */
    private boolean handleConvertedPath(HttpServletRequest request, final HttpServletResponse response)
    throws IOException {

        // find path information
        PathInformation pathInfo = convertPath(request);

        if (getLog().isDebugEnabled()) {
            getLog().debug("new path (" + pathInfo.path() + ") after conversion");
        }

        boolean continueFilter = true;

        if (isRedirect(pathInfo)) {
            sendRedirect(response, request, pathInfo);
            continueFilter = false;
        } else {
            registerIncludeAttributes(request, pathInfo);
        }

        return continueFilter;
    }

    /**
     * send a redirect to a new location
     *
     * @param response the HTTP servlet response
     * @param request the HTTP servlet request
     * @param pathInfo the path information about the original service
     * @throws IOException if an i/o error occurs
     */
    private void sendRedirect(
        final HttpServletResponse response,
        final HttpServletRequest request,
        final PathInformation pathInfo)
    throws IOException {

        String redirectPath = pathInfo.path();
        String contextPath = request.getContextPath();

        // The redirect target must include the context path: "/app" plus "/a/b.xml" gives
        // "/app/a/b.xml". In the root context getContextPath is "", so the path is unchanged.
        if ( contextPath != null && !contextPath.equals("/") ) {
            redirectPath = contextPath + redirectPath;
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("sending redirect to (" + redirectPath + ")");
        }

        response.sendRedirect(redirectPath);
    }

    /**
     * registers all the include attributes if the path can be included
     *
     * @param request the HTTP servlet request
     * @param pathInfo the path information about the original service
     */
    private void registerIncludeAttributes(HttpServletRequest request, PathInformation pathInfo) {

        // Downstream code then treats the request as an include of the converted path. The request
        // URI and path info both carry the converted path, while the servlet path stays the
        // original.
        if (pathInfo.canBeInlcuded()) {
            request.setAttribute("javax.servlet.include.request_uri", pathInfo.path());
            request.setAttribute("javax.servlet.include.context_path", request.getContextPath());
            request.setAttribute("javax.servlet.include.servlet_path", request.getServletPath());
            request.setAttribute("javax.servlet.include.path_info", pathInfo.path());

            if (getLog().isDebugEnabled()) {
                getLog().debug("included path (" + pathInfo.path() + ")");
            }
        }
    }

    /**
     * checks if the path needs conversion
     *
     * @param request the HTTP servlet request
     * @return true if the path needs conversion, false otherwise
     */
    private boolean isPathConversionNeeded(ServletRequest request) {

        boolean isPathConversionNeeded = false;

        if (FilterUtils.isHTTPRequest(request)) {

            HttpServletRequest hRequest = (HttpServletRequest)request;

            String path = findPath(hRequest);

            if (getLog().isDebugEnabled()) {
                getLog().debug("checking path (" + path + ")");
            }

            if (!Utils.isVoid(path)) {
                // the context root always needs conversion
                if (path.length() == 1 && path.equals("/")) {
                    isPathConversionNeeded = true;
                } else {
                    if ( isFilterable(path) ) {
                        // Paths already ending in ".xml" are not converted; only plugin requests
                        // are.
                        isPathConversionNeeded =
                            !path.endsWith(".xml")
                         && ServerUtils.isPlugin(hRequest);
                    }
                }
            }
        }

        return isPathConversionNeeded;
    }

    /**
     * gets if the path should be redirected
     * @param pathInfo the information about a path
     * @return true if the path needs to be redirected, false otherwise
     */
    private boolean isRedirect(final PathInformation pathInfo) {
        boolean isRedirect = pathInfo.isRedirect();

        if ( !isRedirect ) {
            final String path = pathInfo.path();

            if ( !Utils.isVoid(path) ) {
                // A converted path ending in ".xml" is redirected even when the conversion did not
                // ask for it, so such paths never reach the include branch.
                isRedirect = path.endsWith(".xml");
            }
        }
        return isRedirect;
    }
}
