/*
 * Handles one login attempt that is checked by an external process: it exposes the request and
 * user details as environment variables, reads the process's output, and turns that output into a
 * grant or deny decision. init copies request data into the environment, including only the option
 * IDs that toNode has already collected from the login form document, so toNode must run before
 * init for options to be passed on. update drains stdout (size-limited and filtered) while a
 * separate thread collects stderr, and then splits the stderr text into two buffers. isAuthorized
 * parses those buffers once and caches its decision through isProcessed and the exit code. Error
 * messages gather in errorPairs until addErrors writes them into a login document and clears the
 * list.
 */
package com.raldanor.server.authorization;

import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.io.RaldaNorFilterReader;
import com.raldanor.common.io.LimitExceededException;
import com.raldanor.common.io.LimitedReader;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Subclasses supply the default login form and may override the binary directory, the command
 * script and what is written to the process before its output is read.
 */
public abstract class AbstractAuthorizationService extends BaseService implements
        AuthorizationService {

    /**
     * Compared with exitCode() to give the answer; the constructor starts the code at FAILURE, so
     * a grant needs an explicit setCode(SUCCESS).
     */
    protected final static int SUCCESS = 0;

    protected static final int FAILURE = 1;

    protected static final String EF_LOGIN = "ef:login";
 
    protected static final String LOGIN_TITLE = "title";

    /**
     * Prefix for per-service property keys; getClassProperty builds, for a service named authPwr
     * and the LOGIN suffix, the key authorization.authPwr.login.
     */
    private static final String AUTHORIZATION = "authorization.";

    private static final String BIN = ".bin";

    private static final String LOGIN = ".login";

    private static final String RUN_AS_USER = ".runAsUser";

    private static final String USER_MAPPING_TAG = "ef:user-mapping";
    /**
     * Stdout must begin with exactly this text, so output with leading whitespace or a byte-order
     * mark is rejected as non-XML.
     */
    private static final String XML_START = "<?xml";

    private static final String EF_AUTH = "ef:auth";
    private static final String EF_RESULT = "ef:result";
    private static final String EF_GRANT_AUTHENTICATION = "ef:grant";
    private static final String EF_DENY_AUTHENTICATION = "ef:deny";
    private static final String EF_ERROR = "ef:error";
    private static final String EF_MESSAGE = "ef:message";
    private static final String YES = "YES";
    private static final String NO = "NO";

    private final String name;
    private String loginFile;
    private final List<ErrorPair> errorPairs;
    /**
     * Set on the first isAuthorized call so that the parse happens once; later calls only compare
     * the stored code.
     */
    private boolean isProcessed;
    private Document document;

    /**
     * Filled by parseOptionIDs whenever the login document is parsed and never cleared; init reads
     * it to decide which request parameters become environment variables.
     */
    private final List<String> optionIDs;

    /**
     * Cached root of the parsed login form; stays null after a failed parse so that the next
     * toNode call tries again.
     */
    private Node loginNode;

    public AbstractAuthorizationService(final String name) {
        this.name = name;
        errorPairs = new ArrayList<ErrorPair>();
        optionIDs = new ArrayList<String>();
        this.setCode(FAILURE);
        this.setAttribute("AVOID_CHMOD", Boolean.TRUE);
    }

    /**
     * Resolves the login file in this order: the configured property (used without an existence
     * check), then ${EF_ROOT}/plugins/<name>/etc/<name>.login, then ${EF_ROOT}/etc/<name>.login,
     * and otherwise null.
     */
    private void createLoginFile() {
        loginFile = Utils.expand(getClassProperty(LOGIN));
        if (!Utils.isVoid(loginFile)) {
            // Configured paths use forward slashes and are converted to the platform separator
            // before being opened.
            loginFile = loginFile.replace('/', File.separatorChar);
        } else {
            // trying to load the login file from the default location for example :
            // $(EF_ROOT)/plugins/powerPlug/etc/authPwr.login
            loginFile = Utils.expand("${EF_ROOT}/plugins/" + name() + "/etc/" + name()
                    + ".login");
            if (isExistingFile(loginFile)) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Property (authorization." + name()
                                    + ".login) not set. Using default login file ("
                                    + loginFile + ")");
                }
            } else {
                // trying to load the login file from the default location for example :
                // $(EF_ROOT)/etc/authPwr.login
                loginFile = Utils.expand("${EF_ROOT}/etc/" + name() + ".login");
                if (isExistingFile(loginFile)) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(
                                "Property (authorization." + name()
                                        + ".login) not set. Using default login file ("
                                        + loginFile + ")");
                    }
                } else {
                    // A null path makes createLoginReader fall back to the subclass's
                    // createDefaultLogin text.
                    loginFile = null;
                }

            }
        }
    }

    /**
     * Returns true only for an existing regular file; a directory or a missing path logs a
     * warning, and a void path returns false without logging.
     */
    private boolean isExistingFile(final String loginFilePath) {
        boolean isExistingFile = false;
        if (!Utils.isVoid(loginFilePath)) {
            final File tmpFile = new File(loginFilePath);
            if (tmpFile.exists()) {
                if (tmpFile.isFile()) {
                    isExistingFile = true;
                } else {
                    if (this.getLog().isWarnEnabled()) {
                        this.getLog().warn(
                                "login file (" + tmpFile.getAbsolutePath()
                                        + ") is a directory");
                    }
                }
            } else {
                if (this.getLog().isWarnEnabled()) {
                    this.getLog().warn(
                            "login file (" + tmpFile.getAbsolutePath()
                                    + ") doesn't exist");
                }
            }
        }
        return isExistingFile;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void init(final String uri, final HttpServletRequest request) {

        this.setEnv("EF_ROOT", Utils.getEfRoot());
        this.setEnv("EF_ROOT_CONTEXT", Utils.getRootContext());
        this.setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
        this.setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());
        // getSession(false) never creates a session, so EF_SESSION is set only when the client
        // already has one.
        if (request.getSession(false) != null)
            this.setEnv("EF_SESSION", request.getSession(false).getId());
        final String remoteAddr = request.getRemoteAddr();
        // Both variables receive the client IP address; no reverse lookup is done for REMOTE_HOST.
        this.setEnv("REMOTE_HOST", remoteAddr);
        this.setEnv("REMOTE_ADDR", remoteAddr);

        // Only IDs taken from the login form are copied, trimmed; parameters missing from the
        // request are skipped, leaving any earlier value in place.
        for (final String optionID : optionIDs) {
            final String value = request.getParameter(optionID);
            if (value != null)
                setEnv(optionID, value.trim());
        }

        this.setEnv("EF_STREAM_SCRIPTS", "false");

    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public final boolean isAuthorized() {
        if (isProcessed) {
            return exitCode() == SUCCESS;
        }

        isProcessed = true;

        // Any stderr output counts as failure, even when stdout carries a grant, because this
        // branch is checked first.
        if (isThereApplicationStderr()) {
            if (this.getLog().isWarnEnabled()) {
                this.getLog().warn("Error content:" + stderrBuffer);
            }

            this.addErrorMessage(
                    "The authentication process failed, the username or password is wrong.",
                    this + ".isAuthorized");
            this.setCode(FAILURE);
            return false;
        } else if (isThereStdout()) {

            // Non-XML output is logged and reported, but the code is left as it is, so the result
            // still depends on whatever code was set earlier.
            if (!stdoutBuffer.toString().startsWith(XML_START)) {
                if (getLog().isErrorEnabled()) {
                    getLog().error(
                            "Input is not XML, it does not start with (" + XML_START
                                    + ")");
                }
                addErrorMessage(stdoutBuffer.toString(), this + ".isAuthorized");
                return exitCode() == SUCCESS;
            }

            try {
                final DocParser parser = this.getParser();
                document = parser.parse(new InputSource(new StringReader(
                        stdoutBuffer.toString())));

                final NodeList list = document.getElementsByTagName(EF_AUTH);
                // Output that is XML but has no ef:auth element is a failure.
                if (list == null || list.getLength() == 0) {
                    setCode(FAILURE);
                    addErrorMessage(
                            "No authentication XML response from the process", this
                                    + ".update");
                    return exitCode() == SUCCESS;
                }

                // Only the first ef:auth element is used; any later ones are ignored.
                final Element authNode = (Element) list.item(0);

                boolean status = parseEfAuthResult(authNode);

                // On deny, every ef:error message inside ef:auth is added to the errors shown on
                // the login page.
                if (!status) {
                    this.setCode(FAILURE);
                    addErrorsFromList(authNode.getElementsByTagName(EF_ERROR));
                    return status;
                }

                // A granted result can still fail here when the user mapping names an unacceptable
                // account.
                status = parseEfAuthUserMapping(authNode);
                this.setCode(status ? SUCCESS : FAILURE);
            } catch (final IOException | SAXException ioe) {
                if (this.getLog().isWarnEnabled()) {
                    this.getLog().warn("During login result parsing --- ", ioe);
                    this.getLog().warn(
                            "input is (" + stdoutBuffer.toString() + ")");
                }
                this.addErrorMessage(ioe.getMessage(), this + ".isAuthorized");
                this.setCode(FAILURE);
            }
        } else {
            // no error check
            return exitCode() == SUCCESS;
        }
        return exitCode() == SUCCESS;
    }

    /**
     * Decides grant from the first ef:result element, which may hold ef:grant or ef:deny child
     * elements or the text YES or NO (case-insensitive). For example, <ef:result>yes</ef:result>
     * gives true, <ef:result><ef:grant/></ef:result> gives true, and YES together with <ef:deny/>
     * gives false with a contradiction logged. Deny always wins, and a missing or empty result is
     * false.
     */
    boolean parseEfAuthResult(final Element authNode) {
        NodeList list = authNode.getElementsByTagName(EF_RESULT);
        if (list.getLength() == 0) {
            getLog().error("No <ef:result> node.");
            return false;
        }

        final Node resultNode = list.item(0);
        // This guard also ensures that getFirstChild below is non-null.
        if (!resultNode.hasChildNodes()) {
            getLog().error("Empty <ef:result> node");
            return false;
        }

        final Element resultElement = (Element) resultNode;

        boolean isGrant = false;
        boolean isDeny = false;
        boolean isYes = false;
        boolean isNo = false;

        list = resultElement.getElementsByTagName(EF_GRANT_AUTHENTICATION);
        if (list.getLength() > 0) {
            isGrant = true;
        }
        list = resultElement.getElementsByTagName(EF_DENY_AUTHENTICATION);
        if (list.getLength() > 0) {
            isDeny = true;
        }
        // Only the first child's text is read: when that child is an element, the value is null,
        // and when it is whitespace before ef:grant, it matches neither YES nor NO, so the child
        // elements decide.
        final String strValue = resultNode.getFirstChild().getNodeValue();
        if (strValue != null) {
            isYes = strValue.trim().equalsIgnoreCase(YES);
            if (!isYes) {
                isNo = strValue.trim().equalsIgnoreCase(NO);
            }
        }

        // Denial in either form rejects, and so does the absence of any grant; the inner test only
        // decides whether to log a contradiction.
        if ((isDeny || isNo) || !(isGrant || isYes)) {
            if ((isDeny || isNo) && (isGrant || isYes)) {
                getLog().error("Contradictory authentication result, it grants and denies");

            }
            return false;
        }

        return true;
    }

    /**
     * An absent mapping is a success and keeps the login user as is. A present mapping must name
     * an account that starts with a letter or digit and is not exactly root, and it then replaces
     * the username while the original name is kept as the login name.
     */
    boolean parseEfAuthUserMapping(final Element authNode) {

        final NodeList nlist = authNode.getElementsByTagName(USER_MAPPING_TAG);
        if (nlist.getLength() == 0)
            return true;

        // Only the first ef:user-mapping element is honoured.
        final Element userElement = (Element) nlist.item(0); // take the first one
        if (userElement == null)
            return true;

        final String effectiveUID = userElement.getAttribute("name");

        if (Utils.isVoid(effectiveUID) || !isAllowed(effectiveUID)) {
            getLog().error(
                    "User mapping specified an invalid username: (" + effectiveUID + ")");
            return false;
        }

        // Exact, case-sensitive match, so only the literal name root is refused here.
        if (effectiveUID.equals("root")) {
            getLog().error("User mapping to user (root) is NOT allowed");
            this.addErrorMessage(
                    "User mapping - User root is NOT allowed to authenticate into EF Portal",
                    this + ".update");
            return false;
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("User mapping to (" + effectiveUID + ")");
        }

        if (getUser() == null) {
            // Creating a user goes through the overridden setUser, which also exports the
            // placeholder password and empty domain to the environment.
            setUser(new User(effectiveUID, "xxxxxx", ""));
        } else {
            // The original username is captured before it is overwritten, so the account that
            // logged in stays recorded beside the mapped one.
            final String loginName = getUser().getUsername();
            getUser().setUsername(effectiveUID);
            getLog().debug(
                    "loginName (" + loginName + "), effectiveUID (" + effectiveUID + ")");

            getUser().setLoginName(loginName);
        }
        return true;
    }

    /**
     * For each ef:error, takes the text of its first ef:message element and queues it for the
     * login page.
     */
    private void addErrorsFromList(final NodeList list) {
        final int length = list.getLength();
        for (int i = 0; i < length; i++) {
            final Element errorNode = (Element) list.item(i);
            final Node messageNode = errorNode.getElementsByTagName(EF_MESSAGE).item(0);
            this.addErrorMessage(messageNode.getFirstChild().getNodeValue(), this
                    + ".update");
        }
    }

    @Override
    public boolean isLocal() {
        // The service counts as local when no binary directory resolves, which is the case by
        // default because createDefaultBin returns null unless a subclass overrides it.
        return Utils.isVoid(bin());
    }

    @Override
    public AuthorizationService execute() {
        return this;
    }

    /**
     * Uses the runAsUser property. When it is void, or when it is * and EF_USER is unset, the
     * first comma-separated EF_ADMIN entry is used, so "admin1,admin2" gives admin1. When it is *,
     * EF_USER is used; otherwise the property value is returned as it is.
     */
    @Override
    public String userRunningAuthorization() {
        // if no user is defined the authorization is done as ef_admin
        String user = getClassProperty(RUN_AS_USER);
        if (Utils.isVoid(user)
                || (user.equals("*") && Utils.isVoid(this.getProperty("EF_USER")))) {
            final StringTokenizer ef_admins = new StringTokenizer(
                    Utils.getProperty("EF_ADMIN"), ",");
            user = ef_admins.nextToken();
            return user;
        }
        // if user is defined as * we use the user from EF_USER
        else if (user.equals("*")) {
            return this.getProperty("EF_USER");
        } else {
            return user;
        }
    }

    @Override
    public String getProperty(final String key) {
        // COMMAND is built on every request from createCommandScript rather than stored like other
        // properties.
        if (key.equals("COMMAND")) {
            return createCommandScript();
        }

        return super.getProperty(key);
    }

    @Override
    public final boolean isReusable() {
        // Each instance holds the state of one attempt (buffers, isProcessed, the parsed result),
        // so it must not be reused.
        return false;
    }

    protected String getClassProperty(final String key) {
        return Utils.getProperty(AUTHORIZATION + name + key);
    }

    /**
     * Adds a trailing separator so that callers can append a program name directly; for example,
     * /opt/auth becomes /opt/auth/ on Unix. An unset property falls back to createDefaultBin.
     */
    protected String bin() {
        String bin = Utils.expand(getClassProperty(BIN));
        if (!Utils.isVoid(bin)) {
            bin = bin.replace('/', File.separatorChar);
            if (!bin.endsWith(File.separator)) {
                bin += File.separator;
            }
        } else {
            bin = createDefaultBin();
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Property (authorization." + name()
                                + ".bin) not set. Using default binary directory (" + bin
                                + ")");
            }
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("bin is (" + bin + ")");
        }
        return bin;
    }

    protected String createDefaultBin() {
        return null;
    }

    protected String uriToAgent() {
        return Utils.uriToAgent(URI());
    }

    /**
     * Besides storing the user, exposes the password and domain as _password and _domain for the
     * process; a null user marks the service as in error.
     */
    @Override
    protected void setUser(final User user) {
        super.setUser(user);
        if (user != null) {
            this.setEnv("_password", user.getPassword());
            this.setEnv("_domain", user.getDomain());
        } else {
            this.setError(true);
            this.addErrorMessage("Unable to determine the EF_USER", this + ".setUser");
        }
    }

    protected String createCommandScript() {
        return "";
    }

    /**
     * Parses the login form from createLoginReader, adds any pending errors, records option IDs
     * and caches the root. An empty root is thrown into the catch, so the caller gets an error
     * form that is not cached, and the next call parses again.
     */
    @Override
    public Node toNode() {

        if (loginNode == null) {
            final DocParser parser = this.getParser();
            try {
                final Document document = parser.parse(new InputSource(createLoginReader()));

                // add authorization service errors
                if (!errorPairs.isEmpty()) {
                    // addErrors empties errorPairs, so each message appears on one rendered form
                    // only.
                    addErrors(document, errorPairs);
                }

                parseOptionIDs(document);

                loginNode = document.getDocumentElement();
                if (!loginNode.hasChildNodes()) {
                    loginNode = null;
                    throw new FileNotFoundException(
                            "Authority login file not found or is empty");
                }
            } catch (final Exception exception) {
                if (this.getLog().isErrorEnabled()) {
                    this.getLog().error("parsing login file --- ", exception);
                }
                // we had an error and we return an empty <ef:login> element
                // with the title set to Login
                this.setError(true);
                return emptyLoginWithError(exception);
            }
        }

        return (loginNode);
    }

    /**
     * With cacheNode false, the node is returned but the cache is dropped, so the next toNode
     * reparses the form and appends its option IDs again.
     */
    protected Node toNode(final boolean cacheNode) {
        final Node loginN = this.toNode();
        if (!cacheNode) {
            loginNode = null;
        }
        return loginN;
    }

    /**
     * Builds a minimal ef:login form titled Login; the exception message is queued first so that
     * addErrors includes it in the error group.
     */
    protected Node emptyLoginWithError(final Exception exception) {
        final DocParser parser = this.getParser();
        final Document document = parser.newDocument();

        final Element efLoginElem = document.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", EF_LOGIN);
        efLoginElem.setAttribute(LOGIN_TITLE, "Login");
        document.appendChild(efLoginElem);

        this.addErrorMessage(exception.getMessage(), "");

        this.addErrors(document, errorPairs);
        return document.getDocumentElement();
    }

    /**
     * Resolves the login path again on each call; a missing or unreadable file falls back to the
     * subclass's default login text, so a reader is always returned.
     */
    protected Reader createLoginReader() {
        Reader reader = null;
        createLoginFile();
        try {
            if (!Utils.isVoid(loginFile)) {
                reader = new FileReader(loginFile);
            } else {
                if (this.getLog().isDebugEnabled()) {
                    this.getLog().debug(
                            "login file is undefined, going to use default credentials");
                }
            }
        } catch (final FileNotFoundException fnfe) {
            if (this.getLog().isWarnEnabled()) {
                this.getLog().warn(
                        "couldn't load login file <" + loginFile + ">", fnfe);
            }
        }

        if (reader == null) {
            final String defaultLogin = createDefaultLogin();
            if (this.getLog().isDebugEnabled()) {
                this.getLog().debug("default login (" + defaultLogin + ")");
            }
            reader = new StringReader(defaultLogin);
        }

        return (reader);
    }

    protected abstract String createDefaultLogin();

    /**
     * getElementsByTagName returns nested options as well, in document order, so the parent check
     * keeps only top-level options before their IDs are filtered by allowedOption.
     */
    private void parseOptionIDs(final Document document) {

        final String OPTION_TAG = "ef:option";
        final String ID = "id";
        // internal usage, not configurable, fixed all the time

        final NodeList nloption = document.getElementsByTagName(OPTION_TAG);
        final int length = nloption.getLength();

        for (int i = 0; i < length; i++) {
            // options nested inside another option are skipped
            final Node currentN = nloption.item(i);
            final Node parentN = currentN.getParentNode();
            // The parent is matched by its literal qualified name, so nesting is detected only
            // when the same ef: prefix is used.
            if (parentN.getNodeName().trim().equals(OPTION_TAG)) {
                continue;
            }

            if (currentN.getNodeType() == Node.ELEMENT_NODE) {
                final Element optionE = (Element) currentN;
                if (allowedOption(optionE.getAttribute(ID))) {
                    optionIDs.add(optionE.getAttribute(ID));
                }
            }
        }
    }

    /**
     * Rejects void IDs, anything starting with EF_, and HOME and PATH, so that request parameters
     * copied by init cannot replace those variables; for example, EF_USER is refused and queue is
     * accepted.
     */
    protected boolean allowedOption(final String optionID) {
        return !Utils.isVoid(optionID) && !optionID.startsWith("EF_")
                && !optionID.equals("HOME") && !optionID.equals("PATH");
    }

    /**
     * Wraps every queued message in an ef:error element (type auth, the service URI, a fixed title
     * and the message) inside one ef:error-group under the root, and then clears the queue. The
     * group is appended even when the list is empty.
     */
    private void addErrors(final Document document, final List<ErrorPair> errors) {

        final Element errorGroup = document.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", "ef:error-group");

        for (final ErrorPair ep : errors) {
            final Element serviceError = document.createElementNS(
                    "http://www.raldanor.com/2000/RaldaNor", "ef:error");
            serviceError.setAttribute("type", "auth");
            serviceError.setAttribute("service", URI());
            Element child = document.createElementNS(
                    "http://www.raldanor.com/2000/RaldaNor", "ef:title");
            child.appendChild(document.createTextNode("Authentication Error"));
            serviceError.appendChild(child);
            child = document.createElementNS(
                    "http://www.raldanor.com/2000/RaldaNor", "ef:message");
            child.appendChild(document.createTextNode(ep.msg));
            serviceError.appendChild(child);
            errorGroup.appendChild(serviceError);
        }
        errors.clear();
        document.getDocumentElement().appendChild(errorGroup);
    }

    protected void addErrorMessage(final String message, final String command) {
        errorPairs.add(new ErrorPair(message, command));
    }

    /**
     * Only the first character is checked: _svc is refused while 9user and a.b!c are accepted.
     */
    protected boolean isAllowed(final String word) {
        if (!Utils.isVoid(word)) {
            final char c = word.charAt(0);
            return (Character.isLetterOrDigit(c));
        }
        return (false);
    }

    /**
     * Hook called by update before stdout is read; subclasses can write credentials to the
     * process's input here.
     */
    protected void writeUserData(final Process process) throws IOException {
        // empty
    }

    /**
     * Reads stdout through a byte limit and a filter into a fresh stdoutBuffer, waits for the
     * exit, and then splits the stderr collected by the background task. Failures become queued
     * messages rather than exceptions, and the process is always destroyed at the end.
     */
    @Override
    public void update(final Process process) {
        // stderr is taken in while stdout is read, so that neither full pipe can block the process
        final InputStream stderrStream = process.getErrorStream();
        // The task is started only when a stream exists, and stderr.get() is reached only under
        // the same check below, so it never waits on a task that was not started.
        final FutureTask<String> stderr = new FutureTask<>(
                () -> IOUtils.toString(stderrStream, Charset.defaultCharset()));
        if (stderrStream != null) {
            new Thread(stderr, "authentication stderr").start();
        }
        try {

            this.writeUserData(process);

            // The limiter raises LimitExceededException once output is too large; it is caught
            // below and reported as a byte-limit error.
            final LimitedReader limitedReader = new LimitedReader(new InputStreamReader(
                    process.getInputStream(), Utils.getPlatformCharset()));

            try (BufferedReader std = new RaldaNorFilterReader(limitedReader,
                    this.getUniqueID());) {
                // The buffer is replaced, not appended to, so only this process's output is parsed
                // by isAuthorized.
                drainTo(std, stdoutBuffer = new StringBuilder());
            }

            this.waitFor(process);
        } catch (final IOException ioe) {
            if (ioe instanceof LimitExceededException) {
                if (this.getLog().isInfoEnabled()) {
                    this.getLog().info(
                            "was authenticating (" + this.getUser().getUsername()
                                    + ") on service (" + URI() + ")", ioe);
                }
                this.addErrorMessage("Byte limit exceeded during execution", this
                        + ".update");
            } else {
                if (this.getLog().isWarnEnabled()) {
                    this.getLog().warn("caught exception while updating from STDOUT", ioe);
                }
                this.addErrorMessage(ioe.getMessage(), this + ".update");
            }
        } catch (final InterruptedException ie) {
            if (this.getLog().isErrorEnabled()) {
                this.getLog().error("interrupted while updating from STDOUT", ie);
            }
            this.addErrorMessage(ie.getMessage(), this + ".update");
        }

        try {
            if (process.getErrorStream() != null) {
                // The same filter reader is drained twice: first into profileStderrBuffer, then,
                // after setReadPreceding(false), into stderrBuffer, which isAuthorized treats as
                // evidence of failure.
                try (final RaldaNorFilterReader errorStream = new RaldaNorFilterReader(
                        new StringReader(stderr.get()),
                        this.getProperty("unique_id"), true);) {
                    drainTo(errorStream,
                            profileStderrBuffer = new StringBuilder());
                    errorStream.setReadPreceding(false);
                    drainTo(errorStream, stderrBuffer = new StringBuilder());
                }
            }
        } catch (final IOException | InterruptedException | ExecutionException e) {
            if (this.getLog().isErrorEnabled()) {
                this.getLog().error("reading process", e);
            }

            this.addErrorMessage(e.getMessage(), this + ".update");
        }

        // Destroyed only after both streams have been consumed, so no output is lost.
        process.destroy();

        this.dumpStreamBuffers();
    }

    private void dumpStreamBuffers() {
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("stdoutBuffer (" + stdoutBuffer + ")");
            this.getLog().debug("profileStderrBuffer (" + profileStderrBuffer + ")");
            this.getLog().debug("stderrBuffer (" + stderrBuffer + ")");
        }
    }

    /**
     * The exit code is only logged here; the authorization code is set from the parsed output
     * instead.
     */
    private void waitFor(final Process process) throws InterruptedException {
        final int code = process.waitFor();
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("exit code (" + code + ")");
        }
    }

    /**
     * Queued message with a label naming the method that raised it; only the message is written
     * into the error group.
     */
    private static class ErrorPair implements Serializable {

        private static final long serialVersionUID = 7780998291004141350L;
        private final String msg;
        private final String cmd;

        ErrorPair(final String msg, final String cmd) {
            this.msg = msg;
            this.cmd = cmd;
        }
    }

}
