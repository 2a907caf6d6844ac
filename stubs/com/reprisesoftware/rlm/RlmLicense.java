/*
 * Stand-in for the commercial RLM licence-server client (Reprise License
 * Manager, com.reprisesoftware.rlm), which always refuses.
 */
package com.reprisesoftware.rlm;

/**
 * A license checked out from the licence server. The stand-in refuses every
 * checkout: the constructor always throws.
 */
public class RlmLicense {

    public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
        throw new RlmException("No RLM licence server (stand-in) at " + handle.getLocation() + ": checkout of "
                + product + " " + version + " refused", RlmHandle.NO_SERVER);
    }

    public int getCount() throws RlmException {
        throw new RlmException("No license checked out", RlmHandle.NO_SERVER);
    }

    public void checkin() throws RlmException {
        throw new RlmException("No license checked out", RlmHandle.NO_SERVER);
    }
}
