package com.raldanor.server.authorization.http;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.AbstractAuthorizationService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;

/**
 * Authorization service that takes the user name from the HTTP request, when
 * EF_HTTP_AUTHENTICATION is enabled, and runs the ef.auth script to produce the
 * resulting grant or deny xml.
 */

public class HttpAuthorizationService extends AbstractAuthorizationService
{
    private final static long serialVersionUID = 458081344748418481L;

    private final static String AUTH_EXEC = "ef.auth ";

    private final static String DEFAULT_LOGIN =
        "<ef:error xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">\n" +
        "  <ef:title>HTTP Authentication Error</ef:title>\n" +
        "  <ef:message>The Web Server should require HTTP Authentication!</ef:message>\n" +
        "</ef:error>";

    /**
     * The variable name where the HTTP Header name is stored. Used only in case the
     * AuthenticationType 'http' is selected.
     */
    private static final String HEADER_VAR_NAME = "authority.http.header";

    public
    HttpAuthorizationService(final String name)
    {
        super(name);
    }

    @Override
    public void
    init(final String uri, final HttpServletRequest request)
    {
        super.init(uri, request);

        setURI(uri);
        setEnv("EF_AGENT", uriToAgent());

        // Boolean.valueOf is false for null or anything but "true" (case ignored), so the property
        // must be set explicitly.
        final boolean httpAuthAllowed = Boolean.valueOf(Utils.getProperty("EF_HTTP_AUTHENTICATION"));
        if (httpAuthAllowed) {
            // On failure the error flag is set, but init goes on, so EF_CONTEXT and _password are
            // still set.
            final String user = extractUserName(request);
            if (!Utils.isVoid(user)) {
                setUser(new User(user, /* password */ "", /* context */ ""));
                getLog().info(String.format("Retrieved username (%s) from the HTTP request", user));
            } else {
                getLog().error("Cannot retrieve the username from the HTTP request");
                setError(true);
            }
        } else {
            getLog().error("Authority 'http' is used but EF_HTTP_AUTHENTICATION is not " +
                    "enabled in the configuration");
            setError(true);
        }

        setEnv("EF_CONTEXT", "os");
        // The user is taken from the request, so an empty password is passed on.
        setEnv("_password", "");
    }

    @Override
    public String
    toString()
    {
        return "HttpAuthorizationService";
    }

    @Override
    protected void
    writeUserData(final Process process)
        throws IOException
    {
        /*
         * Only the user name is sent to the script; the password is masked afterwards.
         */
        final User user = getUser();

        final OutputStream outputStream = process.getOutputStream();
        if (outputStream != null) {
            final BufferedWriter out =  new BufferedWriter(new OutputStreamWriter(outputStream));
            try {
                // The user name is written followed by a NUL byte. Closing the stream then ends
                // the script's input.
                out.write(user.getUsername() + '\0');
                out.flush();
            } finally {
                out.close();
            }
            // Masked only when a stream was available and the name was written.
            user.setPassword("xxxxxx");
        }
    }

    /**
     * Identifies the user from the configured HTTP header, or from the remote user
     * if no header is configured.
     */
    private String
    extractUserName(final HttpServletRequest request)
    {
        String username;

        // A configured header takes priority. The remote user is used only when HEADER_VAR_NAME is
        // unset or empty. A missing header yields null, which init reports as an error.
        String header = Utils.getProperty(HEADER_VAR_NAME);
        if (!Utils.isVoid(header)) {
            username = request.getHeader(header);
        } else {
            username = request.getRemoteUser();
        }
        return username;
    }

    @Override
    protected String
    createCommandScript()
    {
        return bin() + AUTH_EXEC;
    }

    @Override
    protected String
    createDefaultLogin()
    {
        return DEFAULT_LOGIN;
    }

}
