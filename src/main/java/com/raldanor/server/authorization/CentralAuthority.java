/*
 * Authenticates a request against the first authority named in a comma-separated authority list
 * and returns the resulting AuthorizationService. The result is kept as a request attribute, so
 * later calls in the same request reuse it. Real authentication goes through a login cookie or
 * through an Authority built by reflection from the authority name, with the account locker
 * checked first. On success the user is bound to the session and to every listed authority and a
 * login is audited. On failure the binding is released and the failure is audited. The constructor
 * also subscribes to session-change messages and, when a session is destroyed, runs the system
 * logout service in a synthesized request context.
 */
package com.raldanor.server.authorization;

import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.cache.MapCache;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.Authority;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.messagebus.Message;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.messagebus.MessageReceiver;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestUtils;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.SynthesizedHttpServletRequest;
import com.raldanor.server.SynthesizedHttpServletResponse;
import com.raldanor.server.audit.AuditRecord;
import com.raldanor.server.audit.AuditSystem;
import com.raldanor.server.authorization.cookie.CookieAuthority;
import com.raldanor.server.authorization.cookie.CookieManager;
import com.raldanor.server.authorization.os.FlexibleAuthority;
import com.raldanor.server.browser.BrowserInfo;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.sessions.HttpSessionChangeMessage;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;

/**
 * The CentralAuthority is the coordinator authority where all the used
 * authorities are configured/used. From this authority we can call the
 * authenticate function to perform real authentication against some
 * predefined authority list.
 */
public final class CentralAuthority implements AuthenticationManager {

    // --------------------------------------------------------------------------
    // CONSTANTS
    // --------------------------------------------------------------------------

    public static final String SYSTEM_SDF = Utils.getEfRoot() + File.separator + "WEBAPP" + File.separator + "lib"
            + File.separator + "xml" + File.separator + "com.raldanor.system.xml";

    /**
     * Serves both as the service URI called on session expiry and as the "_uri" parameter of the
     * synthesized request, so the two always name the same service.
     */
    public static final String EF_LOGOUT_URI = "//com.raldanor.system/logout";

    // --------------------------------------------------------------------------
    // [FIELDS]
    // --------------------------------------------------------------------------
    private static final String PACKAGE_PREFIX = "com.raldanor.server.authorization";

    /**
     * Key prefix for the per-request cached result; for an authority named "ldap" the attribute
     * key becomes "CentralAuthority.AuthorizationService.ldap".
     */
    private static final String AUTH_SERVICE_ATTR_PREFIX = CentralAuthority.class.getSimpleName()
            + ".AuthorizationService.";

    /**
     * Memo of Authority instances keyed by authority name, filled lazily; it is a plain HashMap
     * and is read and written only inside the synchronized createAuthorityFor.
     */
    private final Map<String, Authority> authorities;

    private final ServiceDefinitionStore store;

    private final ServiceExecutor executor;

    /**
     * One shared success result, returned whenever the user is already authenticated for the first
     * authority.
     */
    private final AuthorizationService yesService;

    private final AccountLocker accountLocker;

    private final RaldaNorSessionManager sessionManager;

    private final AuditSystem auditSystem;

    // --------------------------------------------------------------------------
    // PUBLIC METHODS
    // --------------------------------------------------------------------------

    @Inject
    public CentralAuthority(ServiceDefinitionStore store, ServiceExecutor executor, MessageBus messageBus,
            AccountLocker accountLocker, RaldaNorSessionManager sessionManager, AuditSystem auditSystem) {
        this.authorities = new HashMap<String, Authority>();
        this.yesService = new YesService();
        this.store = store;
        this.executor = executor;

        this.accountLocker = accountLocker;
        this.sessionManager = sessionManager;
        this.auditSystem = auditSystem;

        // The cast assumes only HttpSessionChangeMessage instances arrive, which holds because the
        // receiver is registered for that class alone at the end of the constructor.
        MessageReceiver receiver = new MessageReceiver() {
            @Override
            public void receive(Message message) {
                HttpSessionChangeMessage msg = (HttpSessionChangeMessage) message;

                if (getLog().isDebugEnabled()) {
                    getLog().debug("received message (" + msg + ")");
                }

                HttpSession session = msg.getSession();

                // Only destruction matters here; every other change type is ignored.
                if (msg.getChangeType() == HttpSessionChangeMessage.ChangeType.DESTROYED) {

                    try {
                        User user = (User) session.getAttribute("user");
                        // A true flag means logout already ran, so only the audit is written; a
                        // null or false flag makes BooleanUtils.isTrue return false and the logout
                        // service runs.
                        Boolean logoutAlreadyPerformed = (Boolean) session
                                .getAttribute("LOGOUT_ALREADY_PERFORMED");
                        // Sessions without a user, or with an empty username, produce neither a
                        // logout call nor an audit record.
                        if (user != null && !Utils.isVoid(user.getUsername())) {
                            if (!BooleanUtils.isTrue(logoutAlreadyPerformed)) {
                                getLog().debug(
                                        String.format("Session of user (%s) expired, calling logout " + "service",
                                                user.getUsername()));

                                // No real request exists on this thread, so one is synthesized
                                // first; setupExecutionContext reads its translated path, so this
                                // order is required.
                                HttpServletRequest request = setupHttpServletRequest(session);

                                setupExecutionContext(user, request);

                                setupCacheManager(session);

                                try {
                                    ServiceCallerFactory.newCaller(SYSTEM_SDF, EF_LOGOUT_URI)
                                            .execute(new HashMap<String, String[]>());
                                } finally {
                                    // Clearing in finally keeps the context set up above from
                                    // outliving this call, even when the logout service throws.
                                    ContextUtils.clear();
                                }

                                getLog().debug(
                                        String.format("Session of user (%s) expired, logout service has " + "been executed",
                                                user.getUsername()));

                                // Recorded only when the logout service returns normally; if it
                                // throws, the exception reaches the catch below and no expiry
                                // audit is written.
                                AuditRecord auditRecord = new AuditRecord(AuditRecord.Event.LOGOUT_EXPIRED)
                                        .username(user.getUsername())
                                        .authority((String) session.getAttribute("ServerUtils.authority"));
                                auditSystem.record(auditRecord);
                            } else {
                                // lazy auditing
                                AuditRecord auditRecord = new AuditRecord(AuditRecord.Event.LOGOUT)
                                        .username(user.getUsername())
                                        .authority((String) session.getAttribute("ServerUtils.authority"));
                                auditSystem.record(auditRecord);
                            }
                        }
                    } catch (Throwable t) {
                        // Catching Throwable keeps any failure in the logout path from propagating
                        // out of the message bus receiver.
                        getLog().error("Error during session invalidation", t);
                    }
                }
            }

            private HttpServletRequest setupHttpServletRequest(HttpSession session) {
                // The request is built from the expiring session and the system service definition
                // file, and request parameters mark it as a session-timeout logout.
                SynthesizedHttpServletRequest request = new SynthesizedHttpServletRequest(session, SYSTEM_SDF);
                request.setParameter("_uri", EF_LOGOUT_URI);
                request.setParameter("EF_LOGOUT_ON_SESSION_TIMEOUT", "true");
                return request;
            }

            // Reuses the cache stored in the session under the cache filter's key, creating and
            // storing a MapCache when absent. It then installs the cache in the located
            // CacheManager so the logout service works with the session's cache.
            void setupCacheManager(HttpSession session) {

                Cache cache = (Cache) session
                        .getAttribute("com.raldanor.server.filter.RaldaNorCacheFilter.CACHE");

                if (cache == null) {
                    cache = new MapCache();
                    session.setAttribute(
                            "com.raldanor.server.filter.RaldaNorCacheFilter.CACHE", cache);
                }

                Utils.locate(CacheManager.class).set(cache);
            }

            private void setupExecutionContext(User user, final HttpServletRequest request) {

                ContextUtils.getContext().setUser(user);
                ContextUtils.getContext().setRequest(request);
                ContextUtils.getContext().setResponse(new SynthesizedHttpServletResponse());
                // Marks the context as scheduled; both plugin paths are derived from the
                // synthesized request's translated path.
                ContextUtils.getContext().setScheduledContext(true);
                ContextUtils.getContext().setCallingPluginPath(Utils.findPluginRoot(request.getPathTranslated()));
                ContextUtils.getContext().setPluginPath(Utils.findPluginRoot(request.getPathTranslated()));
                ContextUtils.getContext().setResponseProperties(new ResponseProperties());
            }
        };
        messageBus.registerReceiver(HttpSessionChangeMessage.class, receiver);
    }

    /*
     * AuthenticationManager implementation
     */

    /*
     * @see com.raldanor.common.authorization.AuthenticationManager
     */
    @Override
    public AuthorizationService authenticate(String uri, HttpServletRequest request,
            HttpServletResponse response, String authorityList) {
        AuthorizationService as;
        // For "ldap, os" only "ldap" is checked; an empty list gives "" and the NoService failure
        // at the end.
        String authority = getFirstAuthority(authorityList);
        if (!Utils.isVoid(authority)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("Found main authority (%s) for service (%s)", authority, uri));
            }

            User user = ServerUtils.getUserFrom(request);
            boolean authenticationDone;

            // Three outcomes follow. An already authenticated user gets yesService. A result
            // already stored on this request is reused. Otherwise a fresh authentication runs.
            // Only the fresh case sets authenticationDone, so binding and auditing happen once per
            // request and authority.
            if (!user.isAuthenticated(authority)) {
                if (hasAuthorizationService(request, authority)) {
                    as = getAuthorizationService(request, authority);
                    authenticationDone = false;
                } else {
                    as = doAuthenticate(uri, request, response, authority);
                    authenticationDone = true;
                }
            } else {
                getLog().debug(
                        String.format("User is already authenticated for authority (%s)", authorityList));
                as = yesService;
                authenticationDone = false;
            }

            if (authenticationDone) {
                if (as.isAuthorized()) {
                    // all authorities have done their job about authorization
                    bindUserToSession(request, authorityList, as);
                    // Registration happens only after a successful fresh authentication, never for
                    // a reused or yes result.
                    sessionManager.registerSession(request.getSession());
                    BrowserInfo browserInfo = DetectBrowser.parse(request);
                    // Equivalent to "not (browser and REST)": logins are audited except REST calls
                    // made from a browser.
                    if ((browserInfo.isBrowser() && !RestUtils.isREST(request)) || !browserInfo.isBrowser()) {
                        AuditRecord auditRecord = new AuditRecord(AuditRecord.Event.LOGIN)
                                .username(user.getUsername()).authority(authority).serviceUri(uri);
                        auditSystem.record(auditRecord);
                    }
                } else {
                    // the authentication failed and we should
                    // release anything left
                    releaseAuthenticationFor(user, request, authorityList);

                    // audit the authentication error
                    boolean isCookieAuthentication = isCookieAuthentication(request);
                    // The condition guarantees as.getUser() is non-null whenever it is
                    // dereferenced in the username expression. Cookie logins use a fixed username
                    // instead, and the error text is taken from the service's XML node.
                    if (as.getUser() != null || isCookieAuthentication) {
                        AuditRecord auditRecord = new AuditRecord(AuditRecord.Event.LOGIN_FAILED)
                                .username(isCookieAuthentication ? "ef_cookie_auth" : as.getUser().getUsername())
                                .authority(authority).serviceUri(uri)
                                .error(XMLUtils.getEfErrorMessage(as.toNode()));
                        auditSystem.record(auditRecord);
                    }
                }
            }
        } else {
            as = new NoService("", "No authority defined", "CentralAuthority.authenticate");
        }

        return as;
    }

    /**
     * Perform authentication with the configured authority
     */
    private AuthorizationService doAuthenticate(String uri, HttpServletRequest request,
            HttpServletResponse response, String authority) {

        AuthorizationService as;

        // Cookie logins bypass the account locker. A new login cookie is issued only on the
        // credential path, when "_login_cookie" is true and authorization succeeded.
        if (isCookieAuthentication(request)) {
            CookieAuthority auth = new CookieAuthority(authority);
            as = auth.authorize(uri, request, response);
        } else {
            // real authentication
            as = executeAuthentication(uri, request, response, authority);
            // create new cookie
            if (requiresLoginCookie(request) && as.isAuthorized()) {
                CookieManager.createCookie(as.getUser(), request.getHeader("User-Agent"), response);
            }
        }
        // Stored whatever the outcome, so a failure is also reused, without new audit records, by
        // later authenticate calls in the same request.
        setAuthorizationService(request, authority, as);
        return as;
    }

    private AuthorizationService executeAuthentication(String uri, HttpServletRequest request,
            HttpServletResponse response, String authority) {

        // The lock check runs before authorize, so a locked account is rejected without contacting
        // the authority and without adding another failed attempt.
        AccountLocker accountLocker = getAccountLocker();

        Authority auth = createAuthorityFor(authority);
        // The username is extracted by the authority itself, so lock counters are keyed by
        // whatever name that authority reads from the request.
        String username = auth.getUsername(request);

        AuthorizationService authorizationService;
        if (accountLocker.isLocked(username)) {
            authorizationService = new NoService(authority,
                    "Authentication error: the account has been locked.", "");
        } else {
            // real authentication
            authorizationService = auth.authorize(uri, request, response);

            // Success clears the failure history and failure adds one timestamp, which feeds the
            // locker's lockout window.
            if (authorizationService.isAuthorized()) {
                accountLocker.resetFailedLogins(username);
            } else {
                accountLocker.recordFailedLogin(username);
            }
        }

        return authorizationService;
    }

    private AccountLocker getAccountLocker() {
        return accountLocker;
    }

    private void setAuthorizationService(HttpServletRequest request, String authority, AuthorizationService as) {
        // One attribute per authority name, so several authorities can hold results on the same
        // request.
        request.setAttribute(AUTH_SERVICE_ATTR_PREFIX + authority, as);
    }

    private boolean hasAuthorizationService(HttpServletRequest request, String authority) {
        return getAuthorizationService(request, authority) != null;
    }

    private AuthorizationService getAuthorizationService(HttpServletRequest request, String authority) {
        return (AuthorizationService) request.getAttribute(AUTH_SERVICE_ATTR_PREFIX + authority);
    }

    /**
     * Check if we have to set a cookie login for the user logged in
     * 
     * @param request
     * @return Login cookie config
     */
    private boolean requiresLoginCookie(HttpServletRequest request) {
        // parseBoolean is true only for "true", ignoring case; a missing parameter yields false.
        return Boolean.parseBoolean(request.getParameter("_login_cookie"));
    }

    /**
     * @param request
     * @return true if this request contain a cookie login info, false otherwise
     */
    private boolean isCookieAuthentication(HttpServletRequest request) {

        // Cookie login is considered only when the cookie configuration is positive, and only if a
        // cookie named "EFLoginCookie" is present; a null cookie array counts as none.
        if (CookieManager.getCookieConfig() > 0) {

            Cookie[] cookies = request.getCookies();
            if (cookies != null) {

                for (Cookie cookie : cookies) {
                    if ("EFLoginCookie".equals(cookie.getName())) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * Three cases. Without a session user, the service's user is stored. With both, the existing
     * session object keeps its identity but takes the service user's name, password, domain and
     * login name and is rebound. Without a service user, the session user is left unchanged,
     * possibly null.
     */
    private void bindUserToSession(HttpServletRequest request, String auth, AuthorizationService as) {
        HttpSession session = request.getSession();

        User user = (User) session.getAttribute("user");
        if (user == null && as.getUser() != null) {
            user = as.getUser();
            session.setAttribute("user", user);
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Authentication service set user (" + user.getUsername() + ") - for authority ("
                                + as.name() + ")");
            }
        } else if (as.getUser() != null) {
            // Holds because the branch above handles a null session user whenever the service has
            // a user.
            assert user != null;
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Authentication service reset user (" + user.getUsername() + ") - to ("
                                + as.getUser().getUsername() + ") - for authority (" + as.name() + ")");
            }
            // the user in the session is kept, only its identity data is replaced
            user.setUsername(as.getUser().getUsername());
            user.setPassword(as.getUser().getPassword());
            user.setDomain(as.getUser().getDomain());
            user.setLoginName(as.getUser().getLoginName());
            user.rebind(auth); // change the authentication
        }

        bindUserToAuthorities(auth, session, user);
    }

    /**
     * For "ldap, os", the user is bound to "ldap" and "os" (trimmed), and "ldap" is stored as the
     * session authority and made the active identity. Those two use the first token as the
     * tokenizer returns it, untrimmed. A null user does nothing.
     */
    private void bindUserToAuthorities(String authority, HttpSession session, User user) {
        if (user != null) {
            StringTokenizer st = new StringTokenizer(authority, ",");
            boolean first = true;
            String firstAuth = null;
            while (st.hasMoreTokens()) {
                String auth = st.nextToken();
                user.bind(auth.trim());
                if (first) {
                    session.setAttribute("ServerUtils.authority", auth);
                    first = false;
                    firstAuth = auth;
                }
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Bind user (%s) to authority (%s)", user.getUsername(), auth));
                }
            }

            user.use(firstAuth);

            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        String.format("User uses identity (%s) for authority " + "(%s)", user.getUsername(),
                                firstAuth));
            }
        }
    }

    /*
     * @see com.raldanor.common.authorization.AuthenticationManager
     */
    @Override
    public void releaseAuthenticationFor(HttpServletRequest request, String authority) {
        User user = ServerUtils.getUserFrom(request);
        releaseAuthenticationFor(user, request, authority);
    }

    private void releaseAuthenticationFor(User user, HttpServletRequest request, String authority) {
        // The session attribute is removed only when it equals the given string exactly, so
        // another registered authority stays in place.
        user.unbind(authority);
        // we remove the authority only if it was the registered authority
        String registeredAuthority = (String) request.getSession().getAttribute(
                "ServerUtils.authority");

        if (authority.equals(registeredAuthority)) {
            request.getSession().removeAttribute("ServerUtils.authority");
        }

        getLog().debug(String.format("Released user authentication for authority (%s)", authority));
    }

    /*
     * @see com.raldanor.common.authorization.AuthenticationManager
     */
    @Override
    public boolean isAuthenticated(HttpServletRequest request, String authorityList) {
        // When a service doesn't require authentication
        // there is no authority in the configuration,
        // so the user is always considered authenticated
        if (Utils.isVoid(authorityList)) {
            return true;
        }

        // Only the first authority in the list decides the answer, matching authenticate.
        String authority = getFirstAuthority(authorityList);
        User user = ServerUtils.getUserFrom(request);
        boolean userIsAuthenticated = user.isAuthenticated(authority);
        if (userIsAuthenticated) {
            getLog().debug(String.format("User is already authenticated for authority (%s)", authorityList));
        } else {
            getLog().debug(String.format("User is not authenticated for authority (%s)", authorityList));
        }
        return userIsAuthenticated;
    }

    private String getFirstAuthority(final String authorityList) {
        StringTokenizer tokenizer = new StringTokenizer(authorityList, ",");
        // Tokens are trimmed, so " ldap , os" gives "ldap"; a list with no tokens gives "".
        return tokenizer.hasMoreTokens() ? tokenizer.nextToken().trim() : "";
    }

    private synchronized Authority createAuthorityFor(String authority) {
        Authority auth = authorities.get(authority);

        if (auth == null) {
            try {
                // For authority "ldap" this yields
                // "com.raldanor.server.authorization.ldap.Authority", which must have a public
                // constructor taking Log, ServiceDefinitionStore and ServiceExecutor; the logger
                // is named after the authority.
                String className = PACKAGE_PREFIX + "." + authority + ".Authority";
                Class<Authority> clazz = loadAuthorityClass(className);
                Constructor<Authority> constructor = clazz.getConstructor(Log.class,
                        ServiceDefinitionStore.class, ServiceExecutor.class);
                auth = constructor.newInstance(getLog().getLog(authority), store, executor);
            } catch (Exception e) {
                // Any reflective failure, such as a missing class, a missing constructor or a
                // throwing constructor, is logged only at debug level and leads to the
                // FlexibleAuthority fallback below.
                getLog().debug("unable to create Authority class", e);
            }

            if (auth == null) {
                auth = new FlexibleAuthority(getLog().getLog("os"), store, executor, authority);
            }

            // Both the reflected and the fallback instance are cached, so each name is resolved
            // once for the lifetime of this object.
            authorities.put(authority, auth);

            if (getLog().isDebugEnabled()) {
                getLog().debug("authority (" + authority + ") is handled by class (" + auth + ")");
            }
        }

        return auth;
    }

    private Class<Authority> loadAuthorityClass(String className) throws ClassNotFoundException {
        try {
            // Class.forName uses this class's loader; only on ClassNotFoundException is the system
            // class loader tried, and without one a fresh ClassNotFoundException is thrown.
            return (Class<Authority>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            // fall back to the system class loader
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            if (cl != null) {
                return (Class<Authority>) cl.loadClass(className);
            } else {
                throw new ClassNotFoundException(className);
            }
        }
    }

    private Log getLog() {
        // The logger is looked up from LogFactory on every call rather than held in a field.
        return LogFactory.getLog(getClass());
    }
}
