package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.owasp.csrfguard.CsrfGuardFilter;

/**
 * This filter checks if CSRF token protections should be enforced
 * and, if so, delegates the check to OWASP CSRF Guard.
 *
 */
public class CsrfTokenFilter implements Filter {

    /**
     * Read once at init; a changed setting takes effect only after the filter is initialised
     * again.
     */
    private boolean csrfTokenCheckEnabled;

    private CsrfGuardFilter owaspCsrfGuardFilter;

    @Override
    public void init(FilterConfig config) throws ServletException {

        // The OWASP guard is initialised whether or not the check is enabled; destroy relies on it
        // being set.
        this.csrfTokenCheckEnabled =
                Boolean.parseBoolean(Utils.getEfFilterCsrfTokenCheck());

        // Delegate init to OWASP CSRF Guard
        this.owaspCsrfGuardFilter = new CsrfGuardFilter();
        this.owaspCsrfGuardFilter.init(config);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // When delegated, CsrfGuardFilter receives the chain and decides whether the request
        // continues.
        if (isCsrfCheckRequired(request)){
            // Delegate filtering to OWASP CSRF Guard
            owaspCsrfGuardFilter.doFilter(request, response, chain);
            
        }
        else {
            // proceed
            chain.doFilter(request, response);
        }
    }


    /**
     * @param request
     * @return true if the check is enabled and the request doesn't refer to excluded paths
     */
    private boolean isCsrfCheckRequired(ServletRequest request) {
        // Prefix match: any servlet path starting with /rest or /download, such as /restapi, is
        // not checked.
        if ( isCsrfTokenCheckEnabled()
                && request instanceof HttpServletRequest){
            final HttpServletRequest r = (HttpServletRequest) request;

            // requests under /rest and /download are not checked
            return !r.getServletPath().startsWith("/rest")
                    && !r.getServletPath().startsWith("/download");
        }
        return false;
    }


    /**
     * @return True if the CSRF Token check is enabled, else False.
     */
    private boolean isCsrfTokenCheckEnabled() {
        return this.csrfTokenCheckEnabled;
    }

    /**
     * @see {@link Filter#destroy()}
     */
    @Override
    public void destroy() {
        owaspCsrfGuardFilter.destroy();
        owaspCsrfGuardFilter = null;
    }

}
