package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This Filter is required to support different languages.
 *
 * EF offers 2 ways to set the encoding.
 * - explicitly: the encoding is one of query strings params (see link, form got with action).
 * - automatically: when the encoding cannot be extracted from the query string
 *   (like when the request is done with GET), we do a trick by looking up for the
 *   responses with the same "servlet path" (i.e always if the accessed url is the same
 *   except for query string parameters) and copy the setting from the latest response to the request.
 *   In this way the encoding is always automatically set starting from the second request.
 *
 */
public class CharacterEncodingFilter extends RaldaNorPathBasedFilter {

    /**
     *  associate the pair REQUEST.PATH to the ENCODING.
     */
    private Map<String, String> request2encoding;

    /**
     * The map is synchronized because one filter instance serves concurrent requests that both
     * read and write it.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig) ;

        // creating the map request->encoding
        this.request2encoding = Collections.synchronizedMap(new HashMap<String, String>());
    }

    @Override
    protected List<String> createExcludePaths() {
        return new ArrayList<String>(Arrays.asList("/client"));
    }

    /**
     * @see {@link Filter#doFilter(ServletRequest, ServletResponse, FilterChain)}
     */
    public void doFilter(
        ServletRequest request,
        ServletResponse response,
        FilterChain chain) throws IOException, ServletException {

        // Computed once so the lookup before the chain and the registration after it agree for the
        // same request.
        final boolean exclude = exclude(request);
        if(!exclude) {
            // the created request logic accesses the "request" object:
            // here we handle the character encoding.
            if(Utils.isVoid(request.getCharacterEncoding())) {

                // The encoding must be set before anything reads parameters or the body, hence
                // before the chain; an encoding already set on the request is kept.
                final String encoding = findEncoding(request);
                if (encoding != null) {
                    if(getLog().isDebugEnabled()) {
                        getLog().debug("setCharacterEncoding ("+encoding+")");
                    }
                    request.setCharacterEncoding(encoding);
                }
                else if(getLog().isDebugEnabled()) {
                    getLog().debug("no encoding found for request");
                }
            }
            else {
                if(getLog().isDebugEnabled()) {
                    getLog().debug("using encoding ("+request.getCharacterEncoding()+") from request");
                }
            }
        }
        chain.doFilter(request, response);

        // Runs after the chain so that an EF_CHARSET attribute set downstream, if any, is what
        // gets remembered for this path.
        if(!exclude) {
            registerEncoding(request, response);
        }
    }

    private boolean exclude(ServletRequest request) {
        boolean exclude = false ;
        // Non-HTTP requests are never excluded.
        if(FilterUtils.isHTTPRequest(request)) {
            final HttpServletRequest hRequest = (HttpServletRequest) request ;
            final String path = findPath(hRequest);
            exclude = !isFilterable(path) ;
            getLog().debug("path ("+path+") was excluded? "+exclude) ;
        }
        return exclude ;
    }

    private void registerEncoding(ServletRequest request, ServletResponse response) {
        String encoding = (String) request.getAttribute("EF_CHARSET") ;
        if(encoding == null) {
            getLog().debug("using request attribute encoding");
            encoding = request.getCharacterEncoding();
        }
        else if(getLog().isDebugEnabled()) {
            getLog().debug("found encoding ("+encoding+") from attributes");
        }

        // check if we must store the encoding
        if(encoding != null) {
            final String path = findPath(request) ;
            if(getLog().isDebugEnabled()) {
                getLog().debug("saved encoding ("+encoding+") for path ("+path+")");
            }
            // Overwrites any earlier entry, so the latest completed request for a path decides its
            // encoding.
            this.request2encoding.put(path, encoding);
        }
    }

    String findPath(ServletRequest request) {
        return ServerUtils.getFileFromRequest((HttpServletRequest) request) ;
    }

    private String findEncoding(ServletRequest request) {
        // Reads the raw query string rather than getParameter, which would parse parameters before
        // the encoding is set.
        String encoding = findCharsetParameter(((HttpServletRequest) request).getQueryString()) ;
        if(encoding == null) {
            getLog().debug("no encoding found in QUERY_STRING, searching my mappings");
            // Falls back to the encoding stored for the same path; null until one request for that
            // path has completed.
            encoding = this.request2encoding.get(findPath(request));
        }
        getLog().debug("encoding ("+encoding+")");
        return encoding ;
    }

    private String findCharsetParameter(String queryString) {
        String charset = null ;
        if(!Utils.isVoid(queryString)) {
            final String EF_CHARSET="EF_CHARSET";
            int index = queryString.indexOf(EF_CHARSET) ;

            // Query String is : "aaaa=1&EF_CHARSET=ISO-8859-5&zzzz=2"
            // we want to extract "ISO-8859-5"

            if(index >= 0) {
                // Example: "a=1&EF_CHARSET=UTF-8" gives index 4, and the substring from 4+10+1=15
                // is "UTF-8".
                final String string = queryString.substring(index+EF_CHARSET.length()+1) ;   // +1 is for = char
                index = string.indexOf('&') ;
                if(index >= 0) {
                    charset = string.substring(0, index) ;
                }
                else {
                    charset = string ;
                }
            }
        }

        getLog().debug("encoding ("+charset+")");
        return charset ;
    }

    /**
     * @see {@link Filter#destroy()}
     */
    @Override
    public void destroy() {
        // Drops all remembered encodings before the parent logs the end.
        this.request2encoding.clear();
        super.destroy();
    }
}
