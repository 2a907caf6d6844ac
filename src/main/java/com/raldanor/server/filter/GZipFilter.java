package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wraps the response and compresses for gzip enabled user agents.
 */
public class GZipFilter implements Filter {

    /**
     * {@code String} constant representing the "Accept-Encoding" header name.
     */
    final static String ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * {@code String} constant representing the "Content-Encoding" header name.
     */
    final static String CONTENT_ENCODING = "Content-Encoding";

    /**
     * {@code String} constant representing the "gzip" encoding.
     */
    final static String GZIP = "gzip";

    /**
     * {@code Set} which contains the exclude path.
     */
    private final Set<String> excludePathsSet = new HashSet<String>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        // responses of the download path are never compressed
        excludePathsSet.add("/download");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter(
        ServletRequest request,
        ServletResponse response,
        FilterChain chain)
    throws IOException,
           ServletException {

        getLog().debug("GZipFilter before wrapping");
        // Wrapping the request uses only the Content-Encoding header and ignores the exclusion
        // list. Both wrap methods cast to HttpServletRequest, so this filter must only see HTTP
        // requests.
        request = wrap(request);
        response = wrap(request, response);
        getLog().debug("GZipFilter after wrapping");

        getLog().debug("GZipFilter before doFilter");
        // finish runs only after the chain returns, so the gzip trailer is written after all
        // application output.
        chain.doFilter(request, response);
        getLog().debug("GZipFilter after doFilter");
        getLog().debug(
            "Response class is " + response.getClass().getName()
         + ", hashCode " + response.hashCode()
         + ", response: " + response
         + ", isCommitted=" + response.isCommitted());

        // Call finish on the response. This allows the GZipResponseWrapper to call finish
        // on the GZipResponseStream.
        finish(request, response);
    }


    /**
    * If the ServletResponse is a GZipResponseWrapper, call finish() to close the
    * output stream and flush the response.
    *
    * @param response {@code SerletResponse}, the servlet response, which should be
    *        an GZipResponseWrapper instance.
    * @throws IOException if an I/O related error occurs.
    */
    private void finish(ServletRequest request, ServletResponse response) throws IOException {

        getLog().debug("GZipFilter finish");

        // Unwrapped responses were never compressed and need no finishing.
        if (response instanceof GZipResponseWrapper) {
            ((GZipResponseWrapper)response).finish();
        }
    }

    /**
     * Wraps the response as needed.
     *
     * @param request
     * @param response the servlet response.
     * @return the {@code ServletResponse}, wrapped if needed.
     */
    private ServletResponse wrap(ServletRequest request, ServletResponse response) {

        HttpServletRequest hRequest = (HttpServletRequest)request;

        // test if the request includes a request in the exclude set
        if (! excludeResponseCompression(hRequest) ) {
            String acceptedEncoding = hRequest.getHeader(ACCEPT_ENCODING);

            // Does the request support gzip encoding?
            if (isGZip(acceptedEncoding)) {
                getLog().debug("wrapped response");
                response = new GZipResponseWrapper((HttpServletResponse)response);
            }
        }

        return response;
    }

    /**
     * finds if the request has to skip the compression process
     *
     * @param request the servlet request
     * @return true if the response must not be compressed, false otherwise
     */
    private boolean excludeResponseCompression(HttpServletRequest request) {

        // Excluded paths are never compressed but are still chained normally.
        String path = findPath(request);

        // test if the value of the path contains a value in the set
        return isIncludedOnExclusionList(path);
    }

    /**
     * find if the path contains one of the values in the set
     *
     * @param path the value of the path
     * @return true if the path contains a value in the set, false otherwise
     */
    private boolean isIncludedOnExclusionList(String path) {

        boolean included = false;

        Iterator<String> it = excludePathsSet.iterator();

        // The loop stops at the first match.
        while ( it.hasNext() && !included ) {
            String exclusion = it.next();
            // This is a substring test, not a prefix test: "/download" also excludes
            // "/files/download/a" and "/downloads".
            included = path.contains(exclusion);
        }

        return included;
    }

    /**
     * find the path in the servlet request
     *
     * @param request the servlet request
     * @return the value of the path
     */
    private String findPath(HttpServletRequest request) {

        String path = request.getServletPath();

        // The servlet path is preferred and the path info is the fallback. An empty string is
        // returned instead of a void value, so the contains test always has a string.
        if ( Utils.isVoid(path) ) {
            path = request.getPathInfo();
            if ( Utils.isVoid(path) ){
                path = "";
            }
        }

        return path;
    }

    /**
     * Wraps the request as needed.
     *
     * @param request the servlet request
     * @return the {@code ServletRequest}, wrapped if needed.
     */
    private ServletRequest wrap(ServletRequest request) {

        HttpServletRequest hRequest = (HttpServletRequest)request;
        String contentEncoding = hRequest.getHeader(CONTENT_ENCODING);

        // Is the request encoded with gzip?
        if ( isGZip(contentEncoding) ){
            getLog().debug("wrapped request");

            // Wrap it with a GZipRequestWrapper for unzipping.
            request = new GZipRequestWrapper(hRequest);
        }

        return request;
    }

    /**
     * Check if the compression strategy is a gzip one.
     *
     * @param acceptedEncoding {@code String}, the compression strategy accepted.
     * @return {@code boolean}.
     */
    private boolean isGZip(String acceptedEncoding) {
        // Any header containing "gzip" counts, e.g. "gzip, deflate" or "x-gzip". Weights after ';'
        // are not examined.
        return !Utils.isVoid(acceptedEncoding)
            && acceptedEncoding.contains(GZIP);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // The set is refilled by init, so a filter initialised again excludes "/download" again.
        excludePathsSet.clear();
    }

    /**
     * Gets an instance of a log for this class.
     *
     * @return the instance of a log
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
