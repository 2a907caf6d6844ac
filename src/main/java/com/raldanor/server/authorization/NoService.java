/*
 * Represents a fixed failed authorization: construction sets the FAILURE code, the public
 * constructor adds one error message with its command, and init leaves the result untouched.
 */
package com.raldanor.server.authorization;

import javax.servlet.http.HttpServletRequest;

public final class NoService extends AbstractAuthorizationService {

    private static final long serialVersionUID = 1914675639988708108L;

    // --------------------------------------------------------------------------
    // CONSTRUCTOR
    // --------------------------------------------------------------------------

    private NoService(String name) {
        super(name);
        this.setCode(FAILURE);
    }

    public NoService(String name, String msg, String cmd) {
        this(name);
        addErrorMessage(msg, cmd);
    }

    @Override
    public void init(String uri, HttpServletRequest request) {
        // the result is fixed by the constructor
    }

    @Override
    protected String createDefaultLogin() {
        return "";
    }

    @Override
    protected String createDefaultBin() {
        // nothing to do
        return "";
    }
}
