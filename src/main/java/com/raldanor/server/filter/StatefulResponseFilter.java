/*
 * Wraps each HTTP response in a StatusAwareHttpServletResponse before passing it down the filter
 * chain, unless the request path contains one of the exclusion strings. doFilter resolves the path
 * with findPath and tests it with isIncludedOnExclusionList, then always calls chain.doFilter with
 * either the original or the wrapped response. The exclusion set is filled in init and emptied in
 * destroy, so init must run before doFilter for any path to be skipped.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.StatusAwareHttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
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
 * A Filter in charge of wrapping the http response into a
 * {@link StatusAwareHttpServletResponse}, except for requests whose path
 * matches one of the excluded paths.
 * <p>
 * In order to declare the filter you must add this code in web.xml
 * <pre>
 * {@code
 *   <filter>
 *       <filter-name>StatefulResponseFilter</filter-name>
 *       <filter-class>com.raldanor.server.filter.StatefulResponseFilter</filter-class>
 *   </filter>
 *
 *   <filter-mapping>
 *       <filter-name>StatefulResponseFilter</filter-name>
 *       <url-pattern>/*</url-pattern>
 *   </filter-mapping>
 * }
 * </pre>
 */
public class StatefulResponseFilter implements Filter {
  /**
   * Holds the exclusion substrings; while it is empty (before init or after destroy) every request
   * gets the wrapper.
   */
  private final Set<String> excludePathsSet = new HashSet<>();

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    this.excludePathsSet.add("/download");
    this.excludePathsSet.add("/rest");
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response,
    FilterChain chain) throws IOException, ServletException {

    // The casts assume an HTTP request and response; any other servlet type makes this line or the
    // wrapper construction throw ClassCastException.
    if (!isIncludedOnExclusionList(findPath((HttpServletRequest)request))) {
      getLog().debug("StatefulResponseFilter before wrapping");
      // Reassigning the parameter makes both the chain call and the closing log line use the
      // wrapper.
      response = new StatusAwareHttpServletResponse((HttpServletResponse)response);
      getLog().debug("StatefulResponseFilter after wrapping");
    }

    getLog().debug("StatefulResponseFilter before doFilter");
    chain.doFilter(request, response);
    getLog().debug("StatefulResponseFilter after doFilter");
    // Logs the object actually handed to the chain, which shows whether the wrapper was applied.
    getLog().debug("Response class is " + response.getClass().getName() + ", hashCode " + response.hashCode() + ", response: " + response + ", isCommitted=" + response.isCommitted());
  }

  /**
   * Matches substrings anywhere in the path, not prefixes: "/api/rest/x" and "/restore" both
   * contain "/rest", so both are excluded.
   */
  private boolean isIncludedOnExclusionList(String path) {
    for (String exclusion : this.excludePathsSet) {
      if (path.contains(exclusion)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tries the servlet path first and falls back to the path info. It ends with "" so that
   * contains() never receives null; an empty path matches no exclusion and is therefore wrapped.
   */
  private String findPath(HttpServletRequest request) {
    String path = request.getServletPath();
    if (Utils.isVoid(path)) {
      path = request.getPathInfo();
      if (Utils.isVoid(path)) {
        path = "";
      }
    }
    return path;
  }

  @Override
  public void destroy() {
    this.excludePathsSet.clear();
  }

  private Log getLog() {
    return LogFactory.getLog(this.getClass());
  }
}
