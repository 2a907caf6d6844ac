/*
 * Stand-in for the commercial RLM licence-server client (Reprise License
 * Manager, com.reprisesoftware.rlm), which always refuses.
 */
package com.reprisesoftware.rlm;

import java.util.Vector;

/**
 * A handle on the licence server at {@code port@host}. The stand-in reaches
 * no licence server: it offers no products.
 */
public class RlmHandle {
    /** Status code of every refusal of the stand-in: no licence server */
    static final int NO_SERVER = -1;

    private final String location;

    public RlmHandle(String location, String appPath, String license) throws RlmException {
        this.location = location;
    }

    /**
     * @return the products available on the licence server: always none
     */
    public Vector<RlmAvailableProduct> getAvailableProducts(String product, String version) {
        return new Vector<>();
    }

    public void close() {
        // nothing to release: the stand-in holds no connection
    }

    String getLocation() {
        return location;
    }
}
