/*
 * Stand-in for the commercial RLM licence-server client (Reprise License
 * Manager, com.reprisesoftware.rlm), which always refuses.
 */
package com.reprisesoftware.rlm;

/**
 * A product available on the licence server. The stand-in server offers none.
 */
public abstract class RlmAvailableProduct {

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getExpiration();

    public abstract String getCustomer();

    public abstract int getCount();

    public abstract String getServer();
}
