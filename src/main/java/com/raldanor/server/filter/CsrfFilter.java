/*
 * Rejects HTTP requests whose source origin does not match an allowed scheme, host and port. The
 * source origin comes from the Origin header, or from the Referer header when Origin is void. init
 * reads the configuration flags and parses the comma-separated target origins once into an
 * unmodifiable set of BaseUrlTuple values. doFilter then checks only POST, service and download
 * requests on non-excluded servlet paths. An origin passes if it equals a configured target or one
 * built from the Host and X-Forwarded-* headers; otherwise a 403 is sent. A GET with no source
 * origin, other than a download, is let through, or answered with a redirect through a request
 * attribute that passSameOriginCheck sets and doFilter reads.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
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
 * This filter performs a same origin check against
 * Cross Site Request Forgery - CSRF attacks.
 * The check is applied to POST requests, service invocations and
 * downloads, unless the servlet path is excluded.
 *
 * A GET request with no source origin (neither Origin nor Referer header)
 * is accepted; unless access with no origin is allowed, it is answered
 * with a redirection to the same request URI.
 *
 */
public class CsrfFilter implements Filter {

    /**
     * Attribute to request a redirection (see doFilter).
     */
    private static final String DO_SEND_REDIRECT_ATTR = "ef_csrf_doSendRedirect";
    /**
     * A request carrying either _service or _uri as a parameter, with any value, is treated as a
     * service invocation and is checked.
     */
    private static final String _SERVICE_PARAM = "_service";
    private static final String _URI_PARAM = "_uri";

    /**
     * Separator between scheme and authority; parse uses it to split URLs and
     * getTargetOriginCandidates uses it to rebuild them.
     */
    private static final String SCHEME_SEP = "://";
    /**
     * Separator between host and port inside the authority.
     */
    private static final char PORT_SEP = ':';


    /**
     * Headers written by headers2String for the debug dump, in this order; getHeader ignores case,
     * so these names match the lower-case ones used elsewhere.
     */
    private static final String[] REQUEST_HEADERS = {"Origin", "Referer", 
        "Host", "X-Forwarded-Host", "X-Forwarded-Proto", "X-Forwarded-Port"};

    /**
     * request paths (servlet paths) excluded from filtering
     */
    private final Set<String> excludedPaths = new HashSet<>();

    /**
     * Read from ef.filter.csrf.sameOriginCheck (default true); when false, doFilter passes every
     * request straight down the chain.
     */
    private boolean sameOriginCheckEnabled;

    /**
     * Set of baseUrls used to match
     * the source (origin and referer) of incoming requests.
     */
    private Set<BaseUrlTuple> targetOrigins;

    /**
     * Read from ef.filter.csrf.allowAccessWithNoOrigin (default false); decides whether an
     * origin-less GET goes on to the chain or gets a redirect.
     */
    private boolean allowAccessWithNoOrigin;


    @Override
    public void init(FilterConfig config) throws ServletException {
        // Exact servlet paths that isCsrfCheckRequired skips before looking at method or
        // parameters; destroy clears the set and init fills it again.
        excludedPaths.add( "/rest");
        excludedPaths.add( "/download");

        // parsing of Configuration parameters

        sameOriginCheckEnabled = Boolean.parseBoolean(
                Utils.getProperty("ef.filter.csrf.sameOriginCheck", "true"));

        allowAccessWithNoOrigin = Boolean.parseBoolean(
                Utils.getProperty("ef.filter.csrf.allowAccessWithNoOrigin", "false"));

        // A null or void value gives an empty set, so only the candidates built from the request
        // headers can match.
        final String targetOriginsConf = Utils.getProperty("ef.filter.csrf.targetOrigins");
        // Made unmodifiable so that the set read by concurrent doFilter calls cannot change after
        // init.
        targetOrigins = Collections.unmodifiableSet(parseTargetOriginList(targetOriginsConf));

        getLog().info(String.format("Initialization parameters: \n\t"
                                        + "excluded paths (%s)\n\t"
                                        + "ef.filter.csrf.sameOriginCheck (%s)\n\t"
                                        + "ef.filter.csrf.targetOrigins (%s)\n\t"
                                        + "ef.filter.csrf.allowAccessWithNoOrigin (%s)",
                                    excludedPaths,
                                    sameOriginCheckEnabled,
                                    targetOrigins,
                                    allowAccessWithNoOrigin) );
    }

    private Set<BaseUrlTuple> parseTargetOriginList(String urlList) {
        // LinkedHashSet drops duplicates and keeps the configured order, which is the order
        // passSameOriginCheck tries the targets in.
        final Set<BaseUrlTuple> urlTuples = new LinkedHashSet<>();
        if (!Utils.isVoid(urlList) ){
            for (final String url : urlList.trim().split(" *, *")) {
                if (!Utils.isVoid(url)) {
                    try {
                        urlTuples.add(BaseUrlTuple.parse(url));
                    }
                    catch (final URISyntaxException exc) {
                        // A malformed entry is logged and left out, and the remaining entries are
                        // still used.
                        getLog().error("Error parsing the targetOrigins configuration parameter: " + exc.getMessage());
                    }
                }
            }
        }
        return urlTuples;
    }

    @Override
    public void doFilter(
        ServletRequest request, 
        ServletResponse response, 
        FilterChain chain) throws IOException, ServletException {
        
        // Checking happens only when the same-origin check is enabled and the request is a POST,
        // service or download request on a non-excluded path; all other requests go straight to
        // the chain.
        if(isCsrfCheckEnabled() && isCsrfCheckRequired(request)) {
            
            // isCsrfCheckRequired returns true only for an HttpServletRequest, so this cast holds;
            // the response is cast the same way.
            final HttpServletRequest hrequest = (HttpServletRequest) request;
            final HttpServletResponse hresponse = (HttpServletResponse) response;
            
            // A failed check ends the request with 403 Forbidden, and the chain is never called.
            if (!passCsrfCheck(hrequest) ) {
                hresponse.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // Only passSameOriginCheck sets this attribute, for an origin-less GET; getRequestURI
            // excludes the query string, so the redirect drops it, and the chain is again not
            // called.
            if (hrequest.getAttribute(DO_SEND_REDIRECT_ATTR) != null) {
                hresponse.sendRedirect(hrequest.getRequestURI());
                return;
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * @param request
     * @return true unless the request refers to excluded paths
     */
    private boolean isCsrfCheckRequired(ServletRequest request) {
        // Requests that are not HTTP requests are never checked.
        if (request instanceof HttpServletRequest){
            final HttpServletRequest hrequest = (HttpServletRequest) request;

            // Example: a GET to /page with ?_service=x is checked, a GET to /page without those
            // parameters is not, and a POST whose servlet path is /rest is not.
            return !isExcludedPath(hrequest)
                    && ("POST".equals(hrequest.getMethod()) || isServiceRequired(hrequest) || isDownloadRequired(hrequest));
        }
        return false;
    }

    private boolean isServiceRequired(HttpServletRequest hrequest) {
        // Only the presence of the parameter matters, so an empty value still counts.
        return hrequest.getParameter(_URI_PARAM) != null || hrequest.getParameter(_SERVICE_PARAM) != null;
    }
    
    private boolean isDownloadRequired(HttpServletRequest hrequest) {
        return "/download".equals(hrequest.getServletPath());
    }

    private boolean passCsrfCheck(HttpServletRequest request) {
        // Starts true so that the request passes when the same-origin check is disabled.
        boolean passed = true;
        if(this.sameOriginCheckEnabled) {
            passed = passSameOriginCheck(request);
        }
        return passed;
    }

    private boolean isCsrfCheckEnabled() {
        // Uses the same flag as passCsrfCheck, so whenever checking is enabled the same-origin
        // test also runs.
        return this.sameOriginCheckEnabled;
    }

    /**
     * Checks the source origin of the request against the configured
     * target origins and those derived from the request headers.
     *
     * @param hrequest the request to check
     * @return True if the request passes the check, else False.
     */
    private boolean passSameOriginCheck(final HttpServletRequest hrequest) {
        logDumpRequest(hrequest);

        BaseUrlTuple sourceOrigin;
        try {
            // An Origin or Referer that is present but cannot be parsed fails the request, rather
            // than being treated as missing.
            sourceOrigin = getSourceOrigin(hrequest);
        }
        catch (ParseRequestPropertyException exc) {
            // just log error
            getLog().error("Error retrieving sourceOrigin from request. " + exc.getMessage());
            return false;
        }

        // Some exceptional cases
        if (sourceOrigin == null
                && "GET".equals(hrequest.getMethod())
                && !isDownloadRequired(hrequest)){
            // A GET request with no source origin that is not a download is accepted,
            // marked for redirection unless access with no origin is allowed.
            if(!allowAccessWithNoOrigin) {
                // doFilter will detect this attribute and will perform a redirection
                hrequest.setAttribute(DO_SEND_REDIRECT_ATTR, Boolean.TRUE);
            }
            if(getLog().isDebugEnabled()) {
                getLog().debug( String.format("CSRF Filter Ok %s- " +
                        "HttpServletRequest(%s), sourceOrigin (null), redirect (%s)",
                                !allowAccessWithNoOrigin ? "with no service " : "",
                                        commonForLog(hrequest),
                                        !allowAccessWithNoOrigin) );
            }
            // Passing here with the attribute set still ends in a redirect in doFilter, not in a
            // call to the chain.
            return true;
        }
        // Every other request without a source origin, such as a POST, fails.
        if (sourceOrigin == null){
            // any other request with no source origin
            if (getLog().isWarnEnabled()){
                getLog().warn( String.format("CSRF Filter Failed - " +
                        "HttpServletRequest(%s), sourceOrigin (null)",
                                commonForLog(hrequest)) );
            }
            return false;
        }

        // Check the sourceOrigin
        for (final BaseUrlTuple targetOrigin : this.targetOrigins){
            // Configured targets are tried first, in configuration order.
            if( sourceOrigin.equals(targetOrigin)) {
                if(getLog().isDebugEnabled()) {
                    getLog().debug( String.format("CSRF Filter Ok - " +
                            "HttpServletRequest(%s), sourceOrigin matches configured targetOrigin (%s)",
                                    commonForLog(hrequest), targetOrigin) );
                }
                return true;
            }
        }

        // We consider also the headers X-Forwarded-xxx since the headers Host and Origin
        // may not be the same.
        final Set<BaseUrlTuple> targetOriginCandidates = getTargetOriginCandidates(hrequest);
        for (final BaseUrlTuple targetOrigin: targetOriginCandidates){
            if (sourceOrigin.equals(targetOrigin)) {

                if(getLog().isDebugEnabled()) {
                    getLog().debug( String.format("CSRF Filter Ok - " +
                            "HttpServletRequest(%s), sourceOrigin matches request targetOrigin (%s)",
                                    commonForLog(hrequest), targetOrigin) );
                }
                return true;
            }
        }

        if (getLog().isWarnEnabled()){
            getLog().warn( String.format("CSRF Filter Failed - " +
                    "HttpServletRequest(%s), sourceOrigin (%s) doesn't match neither configured targetOrigins (%s) nor targetOrigins from request (%s)",
                            commonForLog(hrequest), sourceOrigin, this.targetOrigins, targetOriginCandidates) );
        }
        // With no match in either set, the origin differs from every allowed scheme, host and
        // port.
        return false;
    }

    private void logDumpRequest( HttpServletRequest hrequest) {
        if(getLog().isDebugEnabled()) {
            final String scheme = hrequest.getScheme();
            final String servletPath = hrequest.getServletPath();

            getLog().debug( String.format( "HttpServletRequest( %s\n" +
                    "scheme (%s), servletPath (%s)\n" +
                    "Headers(%s) )",
                    commonForLog(hrequest),
                    scheme, servletPath,
                    headers2String(hrequest) ));
        }
    }

    /**
     * Builds "METHOD uri ? query" for log lines, leaving out the query part when there is none.
     */
    private String commonForLog(final HttpServletRequest hrequest) {
        final String method = hrequest.getMethod();
        final String requestURI = hrequest.getRequestURI();
        final String query = hrequest.getQueryString() != null
            ? " ? " + hrequest.getQueryString() 
            : "";
        return String.format("%s %s%s", method, requestURI, query);
    }

    private String headers2String( final HttpServletRequest hrequest) {
        final StringBuilder sb = new StringBuilder();
        for (final String header : REQUEST_HEADERS) {
            sb.append( String.format(" %s (%s),", header, hrequest.getHeader(header)) );
        }
        // Replaces the comma after the last header with a space; REQUEST_HEADERS is non-empty, so
        // the builder always has a last character.
        sb.setCharAt(sb.length() - 1, ' ');
        return sb.toString();
    }

    /**
     * Builds up to three candidates: the request scheme with Host, X-Forwarded-Proto with Host
     * (only when X-Forwarded-Host is absent), and X-Forwarded-Proto with X-Forwarded-Host.
     */
    private Set<BaseUrlTuple> getTargetOriginCandidates(HttpServletRequest hrequest) {
        final Set<BaseUrlTuple> targetOriginCands = new LinkedHashSet<>();

        final String host = hrequest.getHeader("host");
        final String xForwardedHost = hrequest.getHeader("x-forwarded-host");

        final String reqScheme = hrequest.getScheme();
        final String xForwardedProto = hrequest.getHeader("x-forwarded-proto");
        final String xForwardedPort = hrequest.getHeader("x-forwarded-port");

        // A single try covers every step, so a parse failure skips that candidate and all later
        // ones, and the candidates already added are still returned.
        try {
            if (host != null){
                targetOriginCands.add( parseUrlTuple(reqScheme + SCHEME_SEP + host, "scheme + Host header"));
                // Just a fallback in case xForwardedHost is not defined
                if (xForwardedHost == null &&  xForwardedProto != null) {
                    String xhost;
                    if (xForwardedPort != null){
                        // compute the host:xforwardedPort
                        final int portIdx = host.indexOf(PORT_SEP);
                        final String hostName = portIdx > 0 ? host.substring(0, portIdx) : host;
                        // Append the xForwardedPort
                        xhost = hostName + PORT_SEP + xForwardedPort;
                    }
                    else {
                        xhost = host;
                    }
                    targetOriginCands.add( parseUrlTuple(xForwardedProto + SCHEME_SEP + xhost, "headers X-Forwarded-Proto + Host"
                            + (xForwardedPort != null ? " + X-Forwarded-Port" : "")));
                }
            }

            if (xForwardedHost != null && xForwardedProto != null) {
                targetOriginCands.add( parseUrlTuple(xForwardedProto + SCHEME_SEP + xForwardedHost,
                                                    "headers X-Forwarded-Proto + X-Forwarded-Host"));
            }
        }
        catch (final ParseRequestPropertyException exc) {
            // just log error
            getLog().error("Error retrieving targetOrigins from request. " + exc.getMessage());
        }
        return targetOriginCands;
    }

    /**
     * @param hrequest
     * @return {@link Origin} header or {@link Referer}
     * @throws ParseRequestPropertyException 
     */
    private BaseUrlTuple getSourceOrigin(final HttpServletRequest hrequest)
            throws ParseRequestPropertyException {
        BaseUrlTuple sourceOrigin;
        final String origin = hrequest.getHeader("origin");
        final String referer = hrequest.getHeader("referer");
        // A non-void Origin is used even when a Referer is also present; Referer is consulted only
        // when Origin is void.
        if (!Utils.isVoid(origin)){
            sourceOrigin = parseUrlTuple(origin, "header Origin");
        }
        else if (!Utils.isVoid(referer)){
            // A Referer is a full URL, but parse keeps only the part before the first slash after
            // the host, so its path does not affect matching.
            sourceOrigin = parseUrlTuple(referer, "header Referer");
        }
        else{
            // Null means no source origin, and passSameOriginCheck then decides by request method
            // whether the request passes.
            sourceOrigin = null;
        }
        return sourceOrigin;
    }

    /**
     * Parse a uri string to return a {@link BaseUrlTuple}.
     * 
     * @param urlStr a string (must include scheme and host at least) to be parsed
     * @param reqProperty the property from which the string originated
     * @return the parsed tuple
     *
     * @throws ParseRequestPropertyException
     */
    private BaseUrlTuple parseUrlTuple(String urlStr, String reqProperty) throws ParseRequestPropertyException {
        try {
            return BaseUrlTuple.parse(urlStr);
        }
        catch (URISyntaxException use) {
            // Wraps the syntax error together with the name of the request property it came from,
            // so the logs show which input was bad.
            throw new ParseRequestPropertyException(reqProperty, use);
        }
    }

    /**
     * @param hrequest
     * @return True if the servletPath is in <code>excludedPaths</code>, else False.
     */
    private boolean isExcludedPath(HttpServletRequest hrequest) {
        // Only exact equality counts: a servlet path of /rest/x does not match the entry /rest.
        final String path = hrequest.getServletPath();
        for (final String exclusion : this.excludedPaths){
            if(path.equals(exclusion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see {@link Filter#destroy()}
     */
    @Override
    public void destroy() {
        excludedPaths.clear();
    }

    private Log getLog(){
        // Looked up on each call, using the runtime class.
        return LogFactory.getLog(getClass());
    }


    /**
     * Checked wrapper that names the request property that failed to parse and keeps the
     * URISyntaxException as its cause.
     */
    private static class ParseRequestPropertyException extends Exception{
        ParseRequestPropertyException(String reqProperty, URISyntaxException use){
            super(String.format("Error parsing request %s: %s", reqProperty, use.getMessage()), use);
        }
    }


    /**
     * Class to represent simple tuples of (scheme, host, port).
     *
     */
    static class BaseUrlTuple {
        private final String scheme;
        private final String host;
        private final int port;

        BaseUrlTuple(String scheme, String host, int port){
            // Refuses a non-positive port, so parse throws IllegalArgumentException for a URL that
            // has no explicit port and a scheme other than http or https.
            if (scheme == null || host == null || port <= 0){
                throw new IllegalArgumentException(
                        String.format("At least one argument is invalid: scheme (%s), host (%s), port (%s)",
                                scheme, host, port));
            }
            // Scheme and host are trimmed here but keep their case, which equals then ignores.
            this.scheme = scheme.trim();
            this.host = host.trim();
            this.port = port;
        }

        static BaseUrlTuple parse(String uriStr) throws URISyntaxException{
            if (uriStr == null){
                throw new IllegalArgumentException("Invalid null string");
            }

            // parsing scheme
            final int schemeSepIdx = uriStr.indexOf(SCHEME_SEP);
            // An index of 0 would leave an empty scheme, so it is refused just like a missing
            // separator.
            if (schemeSepIdx <= 0){ // must find sep and store at least a char for the scheme
                throw new URISyntaxException(uriStr,
                        String.format("Cannot find scheme declaration <scheme>:// in uri (%s)", uriStr), 0);
            }

            // find index of host
            final int hostIdx = schemeSepIdx + SCHEME_SEP.length();
            final int slashIdx = uriStr.indexOf( '/', hostIdx );
            // With no slash after the host, the base part runs to the end of the string.
            final int endBaseIdx = slashIdx > 0 ? slashIdx : uriStr.length();
            if (hostIdx >= endBaseIdx){ // must store at least a char for the host
                throw new URISyntaxException(uriStr,
                        String.format("Cannot find host in uri (%s)", uriStr), hostIdx);
            }

            // parsing port
            final String baseUrl = uriStr.substring(0, endBaseIdx);
            // Only the base part is searched, so a colon in the path is ignored; adding 1 turns a
            // missing colon (-1) into 0, which means no port, while a found colon gives the index
            // of the first port digit.
            final int portIdx = baseUrl.indexOf(PORT_SEP, hostIdx+1 ) + 1;
            final boolean hasPort = portIdx > 0;
            final String scheme = baseUrl.substring(0, schemeSepIdx) ;
            final String host = baseUrl.substring(hostIdx, hasPort ? portIdx - 1 : endBaseIdx);
            // Port text that is not numeric makes Integer.parseInt throw NumberFormatException;
            // with no port given, http yields 80 and https yields 443.
            final int port = hasPort
                            ? Integer.parseInt(baseUrl.substring(portIdx, endBaseIdx))
                            : schemeToPort(scheme) ;

            return new BaseUrlTuple(scheme, host, port);
        }

        /**
         * Default port by scheme, compared without regard to case, and -1 for any other scheme,
         * which the constructor refuses.
         */
        static int schemeToPort(String scheme){
            if ("http".equalsIgnoreCase(scheme) ) {
                return 80;
            }
            if ("https".equalsIgnoreCase(scheme) ) {
                return 443;
            }
            return -1;
        }

        @Override
        public String toString(){
            return String.format("BaseUrlTuple[ scheme (%s), host (%s), port (%d) ]", this.scheme, this.host, this.port);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((host == null) ? 0 : host.hashCode());
            result = prime * result + port;
            result = prime * result + ((scheme == null) ? 0 : scheme.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object baseUrl) {
            if (this == baseUrl) {
                return true;
            }

            if (!(baseUrl instanceof BaseUrlTuple)){
                return false;
            }

            final BaseUrlTuple other = (BaseUrlTuple) baseUrl;
            return this.scheme.equalsIgnoreCase(other.scheme)
                    && this.host.equalsIgnoreCase(other.host)
                    && this.port == other.port ;
        }
    }
}
