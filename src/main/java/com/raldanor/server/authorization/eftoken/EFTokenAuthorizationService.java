/*
 * Authorizes a request by a token that it checks against a stored token record. init copies the
 * URI, agent, context and the "_token" request parameter into the service environment, and execute
 * reads that token back with getProperty under the same key. execute loads the eftoken
 * configuration and reads the matching record through Token. It then requires that the stored
 * fields are present, that the stored token equals the one given, that the expiry has not passed
 * and that the user is allowed. Whatever the outcome, execute replaces stdoutBuffer with a grant
 * or deny document and sets SUCCESS or FAILURE before handing over to super.execute().
 */
package com.raldanor.server.authorization.eftoken;

import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.utils.ConfigurationFiles;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.AbstractAuthorizationService;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * Check and provide the user property inside the container for later use,
 * if a valid token is provided.
 *
 * Very similar to HTTPAuthorizationService
 *
 */
class EFTokenAuthorizationService extends AbstractAuthorizationService
{
    private final static long serialVersionUID = 1L;

    /**
     * Login form with a single text field whose id is "_token", the same value as TOKEN, so the
     * submitted value arrives as the request parameter that init reads.
     */
    private final static String DEFAULT_LOGIN =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<ef:login xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" title=\"Login to EF Portal\">\n" +
        "  <ef:signature id=\"_token\" label=\"EF Token:\" type=\"text\" />\n" +
        "</ef:login>\n";

    final static String USERNAME = "_username";
    final static String TOKEN = "_token";

    /**
     * The only two documents execute can write are this grant document and the deny document
     * below.
     */
    private final static String GRANT_XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<ef:auth xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">\n" +
        "  <ef:result>\n" +
        "    <ef:grant/>\n" +
        "  </ef:result>\n" +
        "</ef:auth>\n";

    private final static String DENY_XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<ef:auth xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">\n" +
        "  <ef:result>\n" +
        "    <ef:deny/>\n" +
        "  </ef:result>\n" +
        "</ef:auth>\n";

    /**
     * One name serves as the service name passed to super, the EF_CONTEXT value, and the
     * configuration directory and file base, giving "eftoken.efconf".
     */
    final static String EFTOKEN = "eftoken";

    EFTokenAuthorizationService()
    {
        super(EFTOKEN);
    }

    @Override
    public boolean
    isLocal()
    {
        return true;
    }

    @Override
    protected String
    createDefaultLogin()
    {
        return DEFAULT_LOGIN;
    }

    @Override
    public void
    init(final String uri, final HttpServletRequest request)
    {
        super.init(uri, request);

        setURI(uri);
        setEnv("EF_AGENT",   uriToAgent());
        setEnv("EF_CONTEXT", EFTOKEN);
        // getParameter yields null when the field was not submitted, and execute treats null the
        // same as an empty token.
        setEnv(TOKEN,        request.getParameter(TOKEN));
    }

    @Override
    public synchronized AuthorizationService
    execute()
    {
        // Only the fully successful branch sets this to true, so every error path, including the
        // IOException handler, ends with DENY_XML and FAILURE.
        boolean isAuthenticated = false;

        final String myToken = getProperty(TOKEN);

        if (!Utils.isVoid(myToken)) {    // just in case we receive a NULL or empty token...

            try {
                final Token tokenAuth = new Token(ConfigurationFiles.load(EFTOKEN, EFTOKEN + ".efconf"));

                // If no record matches the given token, the result is "Wrong credentials" rather
                // than a more specific message.
                if (tokenAuth.isTokenFile(myToken)) {
                    final Properties token = tokenAuth.readToken(myToken);

                    final String realToken   = token.getProperty(Token.KEY_TOKEN);
                    final String realUser    = token.getProperty(Token.KEY_USER);
                    final String realExpiration = token.getProperty(Token.KEY_EXPIRATION);

                    // envIsCorrect records its own error message, so this if needs no else branch.
                    if (envIsCorrect(realToken, realUser, realExpiration)) {

                        // The comparison is exact and case-sensitive: "abc" given against a stored
                        // "ABC" falls through to "Wrong token".
                        if (realToken.equals(myToken)) {
                            // The expiry is milliseconds since the epoch, as compared with
                            // currentTimeMillis, and a non-numeric value throws
                            // NumberFormatException, which the IOException handler below does not
                            // catch.
                            final long expiration = Long.parseLong(realExpiration);
                            // The comparison is strict, so a request arriving exactly at the
                            // expiry millisecond is already treated as expired.
                            if (System.currentTimeMillis() < expiration) {
                                /*
                                 * This user can log in.  Submit to container.
                                 */
                                if (isAllowed(realUser)) {
                                    isAuthenticated = true;
                                    setUser(new User(realUser));

                                    // The token is updated only after a successful login, never on
                                    // a failed attempt.
                                    if (tokenAuth.isAutomaticUpdateEnabled()) {
                                        tokenAuth.updateToken(realToken);
                                    }
                                } else {
                                    setError(true);
                                    addErrorMessage("Invalid user name."
                                                    , "");
                                    getLog().info("Username (" + realUser + ") is not allowed");
                                }
                            } else {
                                setError(true);
                                addErrorMessage("Your token expired on " + new Date(expiration)
                                                , "TokenAuthentication Error");
                                getLog().error("Expired token: " + realUser);
                            }

                        } else {
                            setError(true);
                            addErrorMessage("Wrong token", "TokenAuthentication Error");
                            getLog().error("Wrong token: " + realUser);
                        }
                    }
                } else {
                    setError(true);
                    addErrorMessage("Wrong credentials", "TokenAuthentication Error");
                    getLog().error("Wrong credentials");
                }
            } catch (IOException ioe) {
                // This path only logs, with no setError and no user message, yet the response is
                // still a denial.
                getLog().error("During authentication", ioe);
            }
        } else {
            setError(true);
            addErrorMessage("Missing credentials"
                            , "TokenAuthentication Error");
            getLog().error("Missing token: " + myToken);
        }

        // The buffer is replaced rather than appended to, so any earlier output is discarded.
        stdoutBuffer = new StringBuilder(isAuthenticated ? GRANT_XML : DENY_XML);
        setCode(isAuthenticated ? SUCCESS : FAILURE);
        // Every path through execute reaches this call, including the IOException path.
        return super.execute();
    }

    /**
     * Checks the token, then the user, then the expiry, and returns at the first value that is
     * null or empty, so only one error message is ever added per call.
     */
    private boolean
    envIsCorrect(final String realToken, final String realUser, final String realExpiration)
    {
        if (Utils.isVoid(realToken))
        {
            setError(true);
            addErrorMessage("Internal Error - Contact your Administrator", "TokenAuthentication Error");
            getLog().error("Missing token in token file");
            return false;
        }

        if (Utils.isVoid(realUser))
        {
            setError(true);
            addErrorMessage("Internal Error - Contact your Administrator", "TokenAuthentication Error");
            getLog().error("Missing user in token file");
            return false;
        }

        if (Utils.isVoid(realExpiration))
        {
            setError(true);
            addErrorMessage("Internal Error - Contact your Administrator", "TokenAuthentication Error");
            getLog().error("Missing expiration in token file");
            return false;
        }

        return true;
    }
}
