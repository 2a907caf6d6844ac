/*
 * Maps servlet requests to files on disk and resolves per-request users, authorities, actions and
 * output modes for the server side. setContext must run first: it stores the ServletContext and
 * the webapp, EF and plug-in roots in static fields, and every path method reads them. A request
 * path is resolved from the translated path, then the servlet or path info, and then retried under
 * the plug-in root. A plug-in hit is stored in a request attribute so later conversion on the same
 * request reuses it. Users and authorities live in the HttpSession under the "user" and AUTHORITY
 * keys.
 */
package com.raldanor.server.utils;

import com.raldanor.common.User;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.server.DownloadServlet;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.NonNull;

/**
 * Nearly all state is static and shared by every instance, so a second setContext call moves the
 * roots for all callers. Only contextPath belongs to an instance.
 */
public final class ServerUtils extends Utils {

    /**
     * Session attribute key that holds the authority last applied to the session user.
     * getUserUsing and getAgentInfoUser write it, and getAuthority(AgentInfo, HttpSession) reads
     * it ahead of any agent-declared authority.
     */
    public static final String AUTHORITY = "ServerUtils.authority";
    public static final String LOGOUT_ALREADY_PERFORMED = "LOGOUT_ALREADY_PERFORMED";
    /**
     * Request parameter names. A non-void _service marks a service form, and a non-void _uri marks
     * a service execution and also supplies the service URI for output-mode resolution.
     */
    public static final String SERVICE = "_service";
    public static final String URI = "_uri";
    public static final String ACTIONID = "_actionid";
    /**
     * Fallback welcome list, used only when the context has no Tomcat welcome-file attribute.
     * Order matters, because welcomeFile returns the first name that exists.
     */
    private static final String[] DEFAULT_WELCOMES = {"index.xml", "index.html", "index.htm", "index.jsp"};
    /**
     * Request attribute key under which getFileFromRequestImpl stores the resolved plug-in File,
     * so getRealPath can skip a second resolution.
     */
    private static final String PLUGIN_FILE = "ServerUtils.pluginFile";
    private static final String EF_SERVER_CONF_FILE = "server.conf";
    /**
     * Static roots and store filled in by setContext and setServiceDefinitionStore. Path methods
     * and service lookups fail with a NullPointerException if they run before these are set.
     */
    private static ServletContext servletContext;
    private static ServiceDefinitionStore serviceDefinitionStore;
    private static String raldanorROOT;
    private static String webappROOT;
    private static String pluginROOT;
    /**
     * Volatile so a Source loaded by one thread is seen by the others. It is loaded lazily in
     * getConfigurationSource and shared by all instances.
     */
    private static volatile Source confSource;

    /**
     * Returned by the getContextPath override. It is the only state that differs between
     * instances.
     */
    private final String contextPath;

    public ServerUtils(String contextPath) {
        this.contextPath = contextPath;
    }

    public static ServletContext getContext() {
        return servletContext;
    }

    /**
     * Instance entry point that only forwards to the static setContext, so calling it replaces the
     * context and roots for the whole class.
     */
    public void setup(ServletContext context) {
        setContext(context);
    }

    /**
     * An instance method that writes a static field, so the last store set is the one every static
     * lookup uses. It must be set before getActionInfo, findAgentInfo or getAuthority(String,
     * String) runs.
     */
    public void setServiceDefinitionStore(ServiceDefinitionStore store) {
        serviceDefinitionStore = store;
    }

    /**
     * The context must be assigned before setWebappRoot, which reads
     * servletContext.getRealPath("/"). The plug-in root is derived from getEfRoot(), not from the
     * field set just before it.
     */
    public static void setContext(ServletContext context) {
        servletContext = context;
        setWebappRoot();
        setRaldaNorRoot();
        setPluginRoot();
    }

    private static void setPluginRoot() {
        // append '/plugins' to the EF_ROOT.
        pluginROOT = IOUtils.asCanonicalFile(new File(getEfRoot() + "/plugins")).getAbsolutePath();
        // The plug-in root is canonicalized, so it can differ from getEfRoot() + "/plugins" when
        // links or ".." segments are involved. getPlugin uses it as the base of every plug-in
        // lookup.
        if (getLog().isDebugEnabled()) {
            getLog().debug("pluginROOT (" + pluginROOT + ")");
        }
    }

    private static void setRaldaNorRoot() {
        // Canonical, absolute EF_ROOT. convertPath removes it as a prefix by plain string
        // comparison, so a canonical form is needed for startsWith to match.
        raldanorROOT = IOUtils.asCanonicalFile(new File(getProperty("EF_ROOT"))).getAbsolutePath();
        if (getLog().isDebugEnabled()) {
            getLog().debug("raldanorROOT (" + raldanorROOT + ")");
        }
    }

    private static void setWebappRoot() {
        // Unlike the other roots this value is not canonicalized. getPluginPath compares it
        // textually against request paths, and it may or may not end with a separator.
        webappROOT = servletContext.getRealPath("/");
        if (getLog().isDebugEnabled()) {
            getLog().debug("webappROOT (" + webappROOT + ")");
        }
    }

    /**
     * Despite its name, this returns true for any request whose file resolves to an existing path,
     * whether found directly or under the plug-in root. An unresolved request yields "", and new
     * File("").exists() is false.
     */
    public static boolean isPlugin(HttpServletRequest request) {
        String realPath = ServerUtils.getFileFromRequest(request);

        File file = new File(realPath);
        boolean isPlugin = file.exists();

        if (getLog().isDebugEnabled()) {
            getLog().debug("path (" + realPath + ") is a plug-in? " + isPlugin);
        }

        return isPlugin;
    }

    public static boolean isServiceForm(HttpServletRequest request) {
        return !isVoid(request.getParameter(SERVICE));
    }

    public static boolean isServiceExecution(HttpServletRequest request) {
        return !isVoid(request.getParameter(URI));
    }

    public static PathInformation convertPath(HttpServletRequest request) {
        return convertPath(request, servletContext);
    }

    /**
     * Builds the path under which a requested page is included. Example on Unix with raldanorROOT
     * "/opt/ef": the real path "/opt/ef/plugins/foo/WEBAPP/a.html" becomes
     * "/plugins/foo/WEBAPP/a.html", then "../plugins/foo/WEBAPP/a.html". A directory holding a
     * welcome file instead gives the request path plus that file name, for example
     * "/docs/index.html".
     */
    public static PathInformation convertPath(HttpServletRequest request, ServletContext servletContext) {
        String realPath = getRealPath(request, servletContext);
        String convertedPath;
        // Paths under the EF root keep their tail relative to that root. Any other path is rebuilt
        // from the request path under a "WEBAPP" segment.
        if (realPath.startsWith(raldanorROOT)) {
            convertedPath = realPath.substring(raldanorROOT.length());
        } else {
            // prefix with WEBAPP the find path (the path without extra stuff coming from the /ef/* mapping).
            String path = findPath(request);
            convertedPath = File.separator + "WEBAPP" + (path.startsWith(File.separator) ? "" : File.separator) + path;
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("substring path (" + convertedPath + ")");
        }

        // The else branch always adds a leading separator. This step covers the rare first-branch
        // result where realPath equals the root plus a name without a separator between them.
        if (!convertedPath.startsWith(File.separator)) {
            convertedPath = File.separator + convertedPath;
        }

        boolean isWelcomeFile = false;
        boolean canBeIncluded = true;
        // The welcome names are looked up as children of realPath, so only a directory realPath
        // can produce a hit. A regular file gives "" here and falls into the include branch.
        String welcomeFile = welcomeFile(realPath);
        if (!isVoid(welcomeFile)) {

            if (getLog().isDebugEnabled()) {
                getLog().debug("welcome file hit (" + welcomeFile + ")");
            }

            isWelcomeFile = true;
            // For a welcome hit, the disk-based path is discarded in favour of the request's
            // servlet or path-info path, because the result is used as a URL.
            convertedPath = findPath(request);
            if (!convertedPath.endsWith("/")) {
                // treat '/' as the path separator, since this path is going to be
                // used in a URL and then converted server-side (by the main EF
                // servlet).
                convertedPath = convertedPath + "/";
            }
            convertedPath = convertedPath + welcomeFile;
        } else {
            // static pages are included relative to the parent folder.
            convertedPath = ".." + convertedPath;

            // the page can be included only if it resolves to an existing file under the webapp root.
            File file = IOUtils.asCanonicalFile(new File(webappROOT, convertedPath));
            // The canonical File resolves the leading "..", so canBeIncluded is false for missing
            // paths and for directories. Welcome-file results keep the default true.
            canBeIncluded = file.exists() && file.isFile();
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("convertedPath (" + convertedPath + ")");
        }

        return new PathInformation(convertedPath, isWelcomeFile, canBeIncluded);
    }

    /**
     * Prefers the File stored under PLUGIN_FILE by an earlier resolution on this same request.
     * Otherwise it resolves again through getFileFromRequest with the given context.
     */
    private static String getRealPath(HttpServletRequest request, ServletContext servletContext) {
        File file = (File)request.getAttribute(PLUGIN_FILE);

        String realPath;
        if (file != null) {
            realPath = file.getAbsolutePath();
        } else {
            realPath = getFileFromRequest(request, servletContext);
        }

        return realPath;
    }

    /**
     * Returns the first configured welcome name that exists under realPath, or "" when none does.
     * For example, with "/srv/app/docs" containing only index.htm, the default list yields
     * "index.htm" after index.xml and index.html miss.
     */
    public static String welcomeFile(String realPath) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("checking welcome files under (" + realPath + ")");
        }

        String[] welcomes = getWelcomeFiles();
        for (String welcome : welcomes) {
            File welcomeFile = new File(realPath, welcome);
            if (welcomeFile.exists()) {
                return welcome;
            }
        }
        return "";
    }

    private static String[] getWelcomeFiles() {
        // Tomcat publishes the context's welcome files under this attribute. Other containers
        // leave it null, so the fixed default list is used.
        String[] welcomes = (String[])servletContext.getAttribute("org.apache.catalina.WELCOME_FILES");
        if (welcomes == null) {
            welcomes = DEFAULT_WELCOMES;
        }
        return welcomes;
    }

    /**
     * request.getSession() creates a session when none exists. The authority stored there from an
     * earlier call is then applied again to the session user.
     */
    public static User getUserFrom(HttpServletRequest request) {
        String authority = (String)request.getSession().getAttribute(AUTHORITY);
        return getUserFrom(request, null, authority);
    }

    /**
     * A null authority means getUserUsing only reads the session user without switching authority.
     * The agent is consulted only when the session has no "user" attribute.
     */
    public static User getUserFrom(HttpServletRequest request, String agent) {
        return getUserFrom(request, agent, null);
    }

    /**
     * The lookup order is: the session user with the authority applied, then a user prepared from
     * the agent definition, then a shared empty user. Each step runs only when the one before it
     * returned null.
     */
    private static User getUserFrom(HttpServletRequest request, String agent, String authority) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("agent (" + agent + "), authority (" + authority + ")");
        }

        //
        // The session must not be null.
        //
        HttpSession session = getSession(request);

        // A non-null session user is returned here even when authority is void. In that case no
        // authority switch happens.
        User user = getUserUsing(authority, session);
        if (user == null) {
            // now check for agent definition.
            AgentInfo info = findAgentInfo(request, agent);
            // Both helpers read the same "user" session attribute. When it is absent,
            // createEmptyUser stores a new empty User, so later calls in this session find it.
            user = getAgentInfoUser(agent, session, info);
            if (user == null) {
                user = createEmptyUser(session);
            }
        }

        return user;
    }

    /**
     * Lazily creates a User("", "", "") and stores it as the session's "user". Repeated calls
     * return that same object instead of creating new ones.
     */
    private static User createEmptyUser(HttpSession session) {
        User user = (User)session.getAttribute("user");
        if (user == null) {
            user = new User("", "", "");
            session.setAttribute("user", user);

            if (getLog().isDebugEnabled()) {
                getLog().debug("created empty user");
            }
        }

        return user;
    }

    /**
     * Returns null when the agent is unknown or the session holds no user. Otherwise it switches
     * the user to the authority from getAuthority and records that authority in the session.
     */
    private static User getAgentInfoUser(String agent, HttpSession session, AgentInfo info) {
        User user = null;
        if (info != null) {
            user = (User)session.getAttribute("user");
            if (user != null) {
                // getAuthority prefers an authority already stored in the session over the agent's
                // declared one. An agent's own authority therefore applies only while the session
                // has none.
                String currentAuthority = getAuthority(info, session);
                user.use(currentAuthority);
                session.setAttribute(AUTHORITY, currentAuthority);

                if (getLog().isDebugEnabled()) {
                    getLog().debug("using agent (" + agent + ") and authority (" + currentAuthority + ")");
                }

                user.dump(getLog());
            }
        }
        return user;
    }

    private static User getUserUsing(String authority, HttpSession session) {
        User user = (User)session.getAttribute("user");
        // The authority is applied only when both a user and a non-void authority exist. The
        // session's AUTHORITY key is updated so later requests reuse it.
        if (!isVoid(authority) && user != null) {
            user.use(authority);
            session.setAttribute(AUTHORITY, authority);

            if (getLog().isDebugEnabled()) {
                getLog().debug("using authority (" + authority + ")");
            }

            user.dump(getLog());
        }

        return user;
    }

    /**
     * Falls back to the request's file only when it ends in ".xml". That file is treated as a
     * service definition, loaded with ensureSDF, and the agent lookup is tried once more.
     */
    private static AgentInfo findAgentInfo(HttpServletRequest request, String agent) {
        AgentInfo info = serviceDefinitionStore.getAgentInfo(agent);
        if (info == null) {
            String sdf = getFileFromRequest(request);
            if (!isVoid(sdf) && sdf.endsWith(".xml")) {
                serviceDefinitionStore.ensureSDF(sdf);

                info = serviceDefinitionStore.getAgentInfo(agent);
            }
        }

        return info;
    }

    /**
     * A void serviceUri or an unknown service gives null with no warning. A null actionId picks
     * the sole action only when the service has exactly one, and otherwise a warning is logged and
     * null returned.
     */
    public static ActionInfo getActionInfo(String serviceUri, String actionId) {
        if (isVoid(serviceUri)) {
            return null;
        }
        ActionInfo ai = null;
        ServiceInfo si = serviceDefinitionStore.getService(serviceUri);
        if (si != null) {
            if (actionId != null) {
                ai = si.getAction(actionId);
            } else if (si.getActionsSize() == 1) {
                assert (si.actions().hasNext());
                ai = si.actions().next();
            }
            // Reached when the action id does not match, or when actionId is null and the service
            // has zero or several actions.
            if (ai == null) {
                getLog().warn("actionId (" + actionId + ") cannot identify the target action in service (" + serviceUri + ")");
            }
        }

        return ai;
    }

    private static HttpSession getSession(HttpServletRequest request) {
        // Asking without creation first lets the request be dumped, at debug level only, just when
        // a new session is about to be created.
        HttpSession session = request.getSession(false);
        if (session == null) {
            dumpRequest(request);
            // okay, create new session which will be used throughout this thread.
            session = request.getSession();
            if (getLog().isDebugEnabled()) {
                getLog().debug("created new HttpSession");
            }
        }
        return session;
    }

    /**
     * Resolution order is the session's AUTHORITY attribute, then info's declared authority, then
     * "http". The chosen value is passed through Utils.expand before it is returned.
     */
    public static String getAuthority(AgentInfo info, HttpSession session) {
        // if there is an authority attribute in the session it is used
        // preferentially to any authority found in the info object.
        String authority = (String)session.getAttribute(AUTHORITY);
        if (isVoid(authority) && info != null) {
            // use the declared authority from the info object.
            authority = info.getAuthority();
            if (getLog().isDebugEnabled()) {
                getLog().debug("info authority (" + authority + ")");
            }
        }

        if (isVoid(authority)) {
            // use default.
            authority = "http";

            if (getLog().isDebugEnabled()) {
                getLog().debug("no authority found, using (" + authority + ")");
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("authority (" + authority + ")");
        }

        // Even the "http" default goes through expand, so callers always receive the expanded
        // form.
        return Utils.expand(authority);
    }

    /**
     * Uses the service's own authority when it is not void, otherwise the authority of the
     * service's agent. An unknown service or agent, or void values, give "" before expansion.
     */
    public static String getAuthority(String serviceSdf, String serviceUri) {
        String authority = "";
        ServiceInfo serviceInfo =
          serviceDefinitionStore.getService(serviceSdf, serviceUri);
        if (serviceInfo != null && !Utils.isVoid(serviceInfo.getAuthority())) {
            authority = serviceInfo.getAuthority();
        } else if (serviceInfo != null) {
            // Agent authority
            AgentInfo agentInfo =
              serviceDefinitionStore.getAgentInfo(serviceInfo.getAgentId());
            if (agentInfo != null && !Utils.isVoid(agentInfo.getAuthority())) {
                authority = agentInfo.getAuthority();
            }
        }
        return Utils.expand(authority);
    }

    /**
     * All dump output is written only when debug logging is on. Both helpers also check this
     * themselves, so they can be called on their own.
     */
    private static void dumpRequest(HttpServletRequest request) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Dumping request information:");
            getLog().debug("    Remote User: " + request.getRemoteUser());
            getLog().debug("    Remote Session ID: " + request.getRequestedSessionId());

            dumpHeaders(request);
            dumpCookies(request);
        }
    }

    private static void dumpCookies(HttpServletRequest request) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("    Cookies:");

            // getCookies returns null when the request carries no cookies, so null and an empty
            // array are handled the same way.
            Cookie[] cookies = request.getCookies();
            if (cookies == null || cookies.length == 0) {
                getLog().debug("        no cookies defined");
            } else {
                for (int i = 0; i < cookies.length; i++) {
                    Cookie c = cookies[i];
                    getLog().debug("        Cookie #" + (i + 1));
                    getLog().debug("            Domain: " + c.getDomain());
                    getLog().debug("            Name: " + c.getName());
                    getLog().debug("            Path: " + c.getPath());
                    // cookie values may carry session identifiers, so they are not logged.
                    getLog().debug("            Value: ***");
                    getLog().debug("            Version: " + c.getVersion());
                }
            }
        }
    }

    private static void dumpHeaders(HttpServletRequest request) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("    Headers:");
            // The servlet API allows getHeaderNames to return null, and "found" then stays false,
            // so the "no headers" line is logged.
            Enumeration<String> headers = request.getHeaderNames();
            boolean found = false;
            if (headers != null) {
                while (headers.hasMoreElements()) {
                    String key = headers.nextElement();
                    String val = request.getHeader(key);
                    // credentials and session cookies are not logged.
                    if ("Authorization".equalsIgnoreCase(key) || "Cookie".equalsIgnoreCase(key)) {
                        val = "***";
                    }
                    getLog().debug("        key (" + key + ") == val (" +
                                           val + ")");
                    found = true;
                }
            }
            if (!found) {
                getLog().debug("        no headers defined");
            }
        }
    }

    public static StringBuffer getRootContextUrl(HttpServletRequest request)
      throws MalformedURLException {
        String reqUrl = request.getRequestURL().toString();
        String rootContext = "/" + getRootContext();
        //
        // We look for the first occurrence of the rootContext string starting
        // from after the "Scheme:" and "Authority" part, in case the URL path
        // contains the root context name.
        // Beware that also the web host name cannot contain it.
        //
        int idx = 0, schemeSepIdx = -1;
        // Only http and https URLs skip past "://". For any other scheme the search starts at 0.
        if (reqUrl.startsWith("http:") || reqUrl.startsWith("https:")) {
            schemeSepIdx = reqUrl.indexOf("://");
            idx = (schemeSepIdx >= 0) ? (schemeSepIdx + 3) : idx;
        }
        idx = reqUrl.indexOf(rootContext, idx);
        // Without a recognized scheme, the root context must start the URL exactly at index 0, or
        // the URL is rejected.
        if (idx < 0 || (schemeSepIdx < 0 && idx > 0)) {
            throw new MalformedURLException("Request URL doesn't contain \"" + rootContext);
        }
        String resultUrl = reqUrl.substring(0, idx + rootContext.length());
        if (getLog().isDebugEnabled()) {
            getLog().debug("EF Portal root context URL (" + resultUrl + ")");
        }
        return new StringBuffer(resultUrl);
    }

    public static StringBuffer getDownloadUrl(HttpServletRequest request) {
        StringBuffer downloadUrl = new StringBuffer();

        // If the root context cannot be found, the error is logged and an empty buffer is
        // returned, not the servlet path alone.
        try {
            // get the URL of the EF Portal
            downloadUrl = getRootContextUrl(request);
            // Append the service path
            downloadUrl.append(DownloadServlet.getServletPath());
        } catch (MalformedURLException mue) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Error with the request URL", mue);
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("Download URL (" + downloadUrl + ")");
        }

        return downloadUrl;
    }

    /**
     * Returns the resolved request file's directory with its trailing separator. Example:
     * "/srv/app/docs/page.xml" gives "/srv/app/docs/". A path with no separator, including the ""
     * from an unresolved request, gives "".
     */
    public static String getCurrentPath(
      HttpServletRequest request) {
        String path = getFileFromRequest(request);
        if (getLog().isDebugEnabled()) {
            getLog().debug("original path (" + path + ")");
        }

        // The separator searched for follows the platform, matching the paths built by File.
        if (File.separatorChar == '\\') {
            path = path.substring(0, path.lastIndexOf('\\') + 1);
        } else {
            path = path.substring(0, path.lastIndexOf('/') + 1);
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("path (" + path + ")");
        }
        return path;
    }

    /**
     * The overloads differ only in the context used and in canonicalization. All of them call
     * getFileFromRequestImpl with no known path, so the request decides which file is used.
     */
    public static String getFileFromRequest(HttpServletRequest request) {
        return getFileFromRequest(request, servletContext);
    }

    public static String getFileFromRequest(HttpServletRequest request, ServletContext servletContext) {
        return getFileFromRequest(request, false, servletContext);
    }

    public static String getFileFromRequest(HttpServletRequest request, boolean doCanonicalize) {
        return getFileFromRequestImpl(request, doCanonicalize, null, servletContext);
    }

    public static String getFileFromRequest(HttpServletRequest request, boolean doCanonicalize, ServletContext servletContext) {
        return getFileFromRequestImpl(request, doCanonicalize, null, servletContext);
    }

    /**
     * Used by retrievePathSDF, where knownPath is a context-relative path resolved through
     * getRealPath instead of through the request.
     */
    private static String getFileFromRequestImpl(HttpServletRequest request, String knownPath) {
        return getFileFromRequestImpl(request, false, knownPath, servletContext);
    }

    /**
     * Tries the extracted path first, then the same path remapped under the plug-in root. It
     * returns an absolute, optionally canonical path, or "" when neither exists. A plug-in hit is
     * also stored on the request under PLUGIN_FILE.
     */
    private static String getFileFromRequestImpl(HttpServletRequest request, boolean doCanonicalize, String knownPath, ServletContext servletContext) {
        String path = extractPath(request, knownPath, servletContext);

        if (path != null) {
            File file = new File(path);
            // getPluginPath returns the path unchanged when it is not under the webapp root. The
            // retry then fails again and the result is "".
            if (!file.exists()) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("path (" + path + ") does not exist, trying with plug-ins");
                }

                // perhaps this is a plug-in ?
                String newPath = ServerUtils.getPluginPath(path);
                file = new File(newPath);
                // The attribute is set only for plug-in hits, so getRealPath uses it only for
                // plug-in hits.
                if (file.exists()) {
                    // this file will be picked up by ServerUtils.getRealPath().
                    request.setAttribute(PLUGIN_FILE, file);

                    if (doCanonicalize) {
                        file = IOUtils.asCanonicalFile(file);
                    }

                    path = file.getAbsolutePath();
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("file (" + file + ") doesn't exist but discarding as known path");
                    }
                    path = null;
                }
            } else {
                if (doCanonicalize) {
                    file = IOUtils.asCanonicalFile(file);
                }

                path = file.getAbsolutePath();
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("path (" + path + ")");
        }

        return path == null ? "" : path;
    }

    /**
     * getPathTranslated returns null when the request has no extra path info. The servlet or
     * path-info path is then mapped with servletContext.getRealPath, which may also give null.
     */
    private static String extractPath(HttpServletRequest request, String knownPath, ServletContext servletContext) {
        String path = ServerUtils.getPathFrom(request, knownPath);
        if (getLog().isDebugEnabled()) {
            getLog().debug("path (" + path + ")");
        }

        if (path == null) {
            String findPath = ServerUtils.findPath(request);
            if (getLog().isDebugEnabled()) {
                getLog().debug("find.path (" + findPath + ")");
            }

            // May stay null, for example when the container cannot map the path to disk. The
            // caller then returns "".
            path = servletContext.getRealPath(findPath);
        }
        return path;
    }

    private static String getPathFrom(HttpServletRequest request, String knownPath) {
        return getPathFrom(request, knownPath, servletContext);
    }

    /**
     * A known path is resolved against the given context. Without one, the container's translated
     * path for the request is used.
     */
    private static String getPathFrom(HttpServletRequest request, String knownPath, ServletContext servletContext) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("knownPath (" + knownPath + ")");
        }
        String path = knownPath;
        if (path == null) {
            path = request.getPathTranslated(); // real path without the servlet context path
        } else {
            // The two-argument overload passes the static servletContext here, so knownPath is
            // mapped through the context set by setContext.
            path = servletContext.getRealPath(path);
        }
        return path;
    }

    /**
     * Returns the servlet path when isVoid rejects it not, else the path info, else "". The result
     * is never null.
     */
    public static String findPath(HttpServletRequest request) {
        String path = request.getServletPath();
        if (ServerUtils.isVoid(path)) {
            path = request.getPathInfo();

            if (getLog().isDebugEnabled()) {
                getLog().debug("servlet path is null, using path info (" + path + ")");
            }

            if (ServerUtils.isVoid(path)) {
                path = "";
                if (getLog().isDebugEnabled()) {
                    getLog().debug("also path info is null, returning empty path");
                }
            }
        } else if (getLog().isDebugEnabled()) {
            getLog().debug("using servlet path (" + path + ")");
        }
        return path;
    }

    /**
     * Converts a path under the webapp root into the matching location under the plug-in root.
     * Example: with webappROOT "/srv/app/", "/srv/app/foo/bar/p.html" leaves "foo/bar/p.html",
     * which is prefixed to "/foo/bar/p.html" and handed to getPlugin.
     */
    private static String getPluginPath(String path) {
        if (isVoid(path)) {
            return "";
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("checking path (" + path + ")");
        }

        if (path.startsWith(webappROOT)) {
            // webappROOT may or may not end with a separator, so the remainder may lack a leading
            // one. The next step adds it so getPlugin can find the plug-in name.
            String newPath = path.substring(webappROOT.length());

            if (getLog().isDebugEnabled()) {
                getLog().debug("newPath (" + newPath + ")");
            }

            if (!isVoid(newPath)) {
                if (!newPath.startsWith(File.separator)) {
                    newPath = File.separator + newPath;
                }

                File plugin = getPlugin(newPath);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("returning convertedPath (" + plugin.getAbsolutePath() + ")");
                }

                return plugin.getAbsolutePath();
            }
        }

        // Returned unchanged when outside the webapp root or exactly equal to it.
        return path;
    }

    /**
     * The first path segment names the plug-in, and the rest is placed under that plug-in's WEBAPP
     * folder. Example: "/foo/bar/p.html" gives first=0, next=4 and
     * pluginROOT/foo/WEBAPP/bar/p.html. Example: "/foo" gives next=-1, so index is the length and
     * the result is pluginROOT/foo/WEBAPP.
     */
    private static @NonNull File getPlugin(String newPath) {
        int first = newPath.indexOf(File.separator);
        int next = newPath.indexOf(File.separator, first + 1);
        // A second separator at 0 or not found means the whole string is the plug-in name with no
        // remainder.
        int index = (next <= 0) ? newPath.length() : next;

        // the prefix path with the plug-in name (the part between the first two slashes).
        String convertedPath = newPath.substring(0, index) + File.separator + "WEBAPP";

        // True only when a second separator exists, that is, when a remainder after the plug-in
        // name must be appended.
        if (index == next) {
            // ending part.
            if (!convertedPath.endsWith(File.separator)) {
                convertedPath = convertedPath + File.separator;
            }

            convertedPath = convertedPath + newPath.substring(index + 1);
        }

        return new File(pluginROOT, convertedPath);
    }

    /**
     * Like getCurrentPath, but it always cuts at File.separatorChar. An unresolved request gives
     * "".
     */
    public static String getBasepath(HttpServletRequest request) {
        String basepath = getFileFromRequest(request, false);
        // cut after the rightmost separator
        basepath = basepath.substring(0, basepath.lastIndexOf(File.separatorChar) + 1);

        if (getLog().isDebugEnabled()) {
            getLog().debug("basename (" + basepath + ")");
        }

        return basepath;
    }

    @Override
    public boolean onServerSide() {
        return true;
    }

    /*
     * Determines if the EF_OUTPUT_MODE indicated as a request attribute or as request parameter.
     */
    private static String getOutputMode(HttpServletRequest request) {
        // A request attribute set by server code takes precedence over the client's EF_OUTPUT_MODE
        // parameter. The result may be null when neither is present.
        String outputModeStr = (String)request.getAttribute("EF_OUTPUT_MODE");

        // If not indicated as a request attribute, check if it is indicated as a parameter
        if (isVoid(outputModeStr)) {
            outputModeStr = request.getParameter("EF_OUTPUT_MODE");
        }

        return outputModeStr;
    }

    /**
     * Gets the <code>OutputMode</code> to be used for the execution of the <code>targetAction</code>.
     * @param outputModeStr A string representation of the value of the EF_OUTPUT_MODE parameter,
     * <code>null</code> or empty string indicates that this parameter is not specified.
     * @param serviceUri The service ID as indicated in the EF service URL, which includes the service SDF and the clean
     * URI.
     * @param targetAction The <code>ActionInfo</code> to be used in the service execution.
     * @return The <code>OutputMode</code> to be used for this action execution.
     */
    public static ActionInfo.OutputMode getTargetOutputMode(String outputModeStr, String serviceUri, ActionInfo targetAction) {
        // With no action the global default is used. A valid requested mode is kept only if the
        // action provides it, and anything else falls back to the action's primary mode.
        ActionInfo.OutputMode outputMode;
        if (targetAction == null) {
            outputMode = ActionInfo.DEFAULT_OUTPUT_MODE;
            if (getLog().isDebugEnabled()) {
                getLog().debug("targetAction is null, default output-mode (" + outputMode.value() + ")");
            }
            return outputMode;
        }

        // A valid mode the action does not provide is downgraded with a warning. An invalid mode
        // string is logged as an error, and a void one silently uses the primary mode.
        if (!isVoid(outputModeStr) && ActionInfo.OutputMode.isValid(outputModeStr)) {
            outputMode = ActionInfo.OutputMode.mode(outputModeStr);
            if (!targetAction.providesOutputMode(outputMode)) {
                if (getLog().isWarnEnabled()) {
                    getLog().warn("Requested EF_OUTPUT_MODE (" + outputMode.value() + ") is not " +
                                      "supported by service(" + serviceUri + ") - action (" + targetAction.name() + ")");
                }
                outputMode = targetAction.getPrimaryOutputMode();
            }
        } else {
            outputMode = targetAction.getPrimaryOutputMode();
            if (!isVoid(outputModeStr) && getLog().isErrorEnabled()) {
                getLog().error("Invalid EF_OUTPUT_MODE (" + outputModeStr + ") in the request.");
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("output-mode (" + outputMode.value() + ")");
        }

        return outputMode;
    }

    /**
     * Resolves the target output mode an action defined as a service can act.
     *
     * @param request The servlet request.
     * @param targetAction The target action resolved in the request.
     * @return The target output mode the action can act.
     */
    public static ActionInfo.OutputMode getTargetOutputMode(HttpServletRequest request, ActionInfo targetAction) {
        String outputModeStr = getOutputMode(request);
        // The service URI comes from the _uri parameter and is used only in the warning message
        // when a mode is unsupported.
        String serviceUri = request.getParameter(ServerUtils.URI);

        return ServerUtils.getTargetOutputMode(outputModeStr, serviceUri, targetAction);
    }

    public static String getSdfUriFromRequest(HttpServletRequest request) {
        return getSdfUriFromFilepath(getFileFromRequest(request));
    }

    /**
     * Builds a service-definition URI from the file's base name. Example: "/srv/app/svc/demo.xml"
     * gives "//demo/". A name whose only dot is at index 0, such as ".cfg", keeps its whole name,
     * and a void path gives "//".
     */
    public static String getSdfUriFromFilepath(String filepath) {
        StringBuilder sdfUri = new StringBuilder("//");
        if (!isVoid(filepath)) {
            File file = new File(filepath);
            String filename = file.getName();

            int dot = filename.lastIndexOf('.');
            if (dot > 0) {
                sdfUri.append(filename, 0, dot);
            } else {
                sdfUri.append(filename);
            }
            sdfUri.append('/');
        }

        return sdfUri.toString();
    }

    /**
     * Removes the scheme, host and root context from an SDF URL so the rest can be resolved as a
     * context path. Example: if getRootContext returned "ef", then "/ef/svc/demo.xml" has
     * idxContextName 1 and leaves "/svc/demo.xml".
     */
    public static String retrievePathSDF(HttpServletRequest request, String sdfURL) {
        if (request == null) {
            throw new IllegalArgumentException("HttpServletRequest is null");
        }

        if (isVoid(sdfURL)) {
            throw new IllegalArgumentException("Service Definition File URL is null");
        }

        String sdf = sdfURL;
        String contextName = getRootContext();
        int idxContextName = -1;
        // Only relative URLs that start with the context name, with or without a leading slash,
        // are trimmed. Any other relative URL is used as it stands.
        if (!(sdfURL.startsWith("http:") || sdfURL.startsWith("https:"))) {
            // sdfURL doesn't start with the schema and the authority fields
            if (sdfURL.startsWith(contextName)) {
                // sdfURL is a server-relative URL
                idxContextName = 0;
            } else if (sdfURL.startsWith("/" + contextName)) {
                // sdfURL is a context-relative URL
                idxContextName = 1;
            }
        } else {
            // sdfURL is absolute URL, there must be a "/" before the context root name,
            // so we can look from index 8, past the "http://" or "https:/" prefix
            idxContextName = sdfURL.indexOf(("/" + contextName), 8) + 1;
        }
        if (idxContextName >= 0) {
            // use the part of the sdfURL that starts after the root context name
            sdf = sdfURL.substring(idxContextName + contextName.length());
        }

        // The trimmed path is resolved through servletContext.getRealPath, with the same plug-in
        // fallback as request paths. An unresolved path gives "".
        return ServerUtils.getFileFromRequestImpl(request, sdf);
    }

    /**
     * Unlike getUserFrom, this never writes to the session. A missing user yields a fresh,
     * unstored User("unknown") on each call.
     */
    public static User getUser(HttpSession session) {
        if (session == null) {
            throw new IllegalArgumentException("Illegal null session.");
        }

        User user = (User)session.getAttribute("user");

        if (user == null) {
            // If the user in the session is null, fall back to an unknown user
            user = new User("unknown");
        }

        return user;
    }

    /**
     * Get the Content-Length (not the contentLength param) of the ServletRequest.
     *
     * @param request The servlet's request.
     * @return the size of the content, Long.MAX_VALUE if the request is chunked.
     */
    public static long getContentLength(HttpServletRequest request) {
        // Without a request, 0 is returned. A Transfer-Encoding value other than exactly "chunked"
        // also leaves 0.
        long contentLength = 0;
        if (request != null) {
            // A non-numeric Content-Length header makes Long.parseLong throw
            // NumberFormatException. A missing header falls back to the container's int content
            // length, which is -1 when unknown.
            String transferEncodingHeader = request.getHeader("Transfer-Encoding");
            if (isVoid(transferEncodingHeader)) {
                String contentLengthHeader = request.getHeader("Content-Length");
                if (isVoid(contentLengthHeader)) {
                    contentLength = request.getContentLength();
                } else {
                    contentLength = Long.parseLong(contentLengthHeader);
                }
            } else if ("chunked".equals(transferEncodingHeader)) {
                // A chunked body has no declared size, so the maximum value is returned instead.
                contentLength = Long.MAX_VALUE;
            }
        }
        return contentLength;
    }

    /**
     * The first call loads server.conf through loadConfSources and caches it in the static field,
     * so later calls and other instances share the same Source.
     */
    @Override
    public Source getConfigurationSource() {
        // lazily loaded on first access
        if (confSource == null) {
            confSource = loadConfSources(EF_SERVER_CONF_FILE);
        }
        return confSource;
    }

    /**
     * The logger is fetched from LogFactory on every call, not held in a field.
     */
    private static Log getLog() {
        return LogFactory.getLog(ServerUtils.class);
    }

    @Override
    protected String getContextPath() {
        return contextPath;
    }
}
