/*
 * Wraps the current HTTP request for a service discovery call. The constructor expands the SDF URL
 * and uses it as the translated path when it is a readable file; otherwise it asks ServerUtils to
 * resolve the path. Parameters can be added in bulk. A session given to setSession overrides the
 * wrapped request's session for both getSession variants.
 */
package com.raldanor.rest.system.services;

import com.raldanor.common.utils.Utils;
import com.raldanor.rest.RestHttpServletRequest;
import com.raldanor.rest.RestUtils;
import com.raldanor.server.utils.ServerUtils;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServiceDiscoveryServletRequest extends RestHttpServletRequest {

    private HttpSession session;

    public ServiceDiscoveryServletRequest(final HttpServletRequest request, final String sdfURL) {
        super(request);

        final String path = Utils.expand(sdfURL);
        if (pathExistsAndIsReadable(path)) {
            setPathTranslated(path);
        } else {
            final String pathTranslated = ServerUtils.retrievePathSDF(request, path);
            RestUtils.log().debug(String.format("For SDF URL: %s, found Path Translated: %s", path, pathTranslated));
            setPathTranslated(pathTranslated);
        }
        RestUtils.log().debug(String.format("SDF URL: %s, Path Translated: %s", path, getPathTranslated()));
    }

    /**
     * An invalid path syntax or a null path reports false instead of throwing, so the constructor
     * falls back to ServerUtils.
     */
    private boolean pathExistsAndIsReadable(String path) {
        try {
            final Path p = Paths.get(path);
            return (Files.exists(p) && Files.isReadable(p));
        } catch (InvalidPathException | NullPointerException ex) {
            return false;
        }
    }

    /**
     * Names and values are paired by index, so values must be at least as long as names. A null
     * values array gives every name a null value.
     */
    void addParameters(final String[] paramNames, String[] paramValues) {
        if (paramNames == null) {
            return;
        }
        if (paramValues == null) {
            paramValues = new String[paramNames.length];
        }
        for (int i = 0; i < paramNames.length; ++i) {
            addParameter(paramNames[i], paramValues[i]);
        }
    }

    @Override
    public HttpSession getSession() {
        if (session == null) {
            return super.getSession();
        } else {
            return session;
        }
    }

    @Override
    public HttpSession getSession(final boolean create) {
        // Once a session has been set, the create flag is ignored and the stored session is
        // returned.
        if (session == null) {
            return super.getSession(create);
        } else {
            return session;
        }
    }

    /**
     * Null is ignored, so once a session is stored it cannot be cleared through this method.
     */
    void setSession(final HttpSession session) {
        if (session != null) {
            this.session = session;
        }
    }

}
