/*
 * Adds one header, named and valued by the filter's init parameters, to each response before
 * passing the request on; it is skipped when the name is empty or the value is missing.
 */
package com.raldanor.server.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class HeaderInjectorFilter implements Filter {

    private String confHeaderKey;
    private String confHeaderValue;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        confHeaderKey = filterConfig.getInitParameter("confHeaderName");

        // The value is read only when a name exists, so otherwise it stays null and doFilter adds
        // nothing.
        if (StringUtils.isNotEmpty(confHeaderKey)) {
            // header value should be also explicitely added in web.xml
            confHeaderValue = filterConfig.getInitParameter("confHeaderValue");
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if (StringUtils.isNotEmpty(confHeaderKey) && confHeaderValue != null) {
            // The cast assumes an HTTP response; any other response type throws
            // ClassCastException.
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // Set before the chain runs, so later filters or the servlet can still overwrite it.
            httpResponse.setHeader(confHeaderKey, confHeaderValue);
        }

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        // An empty key makes any later doFilter call skip the header.
        confHeaderKey = "";
        confHeaderValue = "";
    }

}
