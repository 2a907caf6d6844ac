package com.raldanor.server.filter;

import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.common.utils.Utils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This filter enables caching for the current request.
 *
 */
public class RaldaNorCacheFilter extends AbstractRaldaNorFilter {

    /**
     * The cache manager
     */
    private CacheManager cacheManager;

    /**
     * @see <code>#init(FilterConfig, CacheManager)</code>
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Locates the manager through Utils.locate and delegates to the two-argument init.
        this.init(filterConfig, Utils.locate(CacheManager.class));
    }

    /**
     * @see {@link Filter#init(FilterConfig)}
     *
     * The cache manager is set.
     */
    public void init(FilterConfig filterConfig, CacheManager cacheManager) throws ServletException {
        // Parent init runs first; it only logs the start.
        super.init( filterConfig );
        this.cacheManager = cacheManager;
    }

    /**
     * @see {@link Filter#doFilter(ServletRequest, ServletResponse, FilterChain)}
     */
    public void doFilter(
        ServletRequest request,
        ServletResponse response,
        FilterChain chain) throws IOException, ServletException {

        // add the cache to the current request
        final Cache cache = FilterUtils.addCache((HttpServletRequest) request, this.cacheManager) ;

        // The finally block removes the per-request cache even when the chain throws, so no cache
        // outlives its request.
        try {
            chain.doFilter(request, response);
        }
        finally{
            // remove the cache of the current request
            this.cacheManager.remove( cache );
        }
    }
}
