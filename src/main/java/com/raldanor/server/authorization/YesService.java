package com.raldanor.server.authorization;

import javax.servlet.http.HttpServletRequest;

/**
 * A fixed successful authorization named "yes", whose SUCCESS code is set once at construction;
 * init ignores the request, and its default login and bin are empty.
 */
public final class YesService extends AbstractAuthorizationService {

    private static final long serialVersionUID = 8575866350669464644L;

    // --------------------------------------------------------------------------
    // CONSTRUCTOR
    // --------------------------------------------------------------------------

    public YesService() {
        super("yes");
        this.setCode(SUCCESS);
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
