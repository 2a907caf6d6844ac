package com.raldanor.common.service;

import java.io.Serializable;

/**
 * SpoolerInfo
 */
public interface SpoolerInfo extends Serializable {

    /**
     * Return the server path
     * 
     * @return the server path
     */
    String serverPath();

    /**
     * Returns the agent path for this spooler
     * 
     * @return the agent path
     */
    String agentPath();

    /**
     * Returns the Agent name
     * 
     * @return the agent name
     */
    String agentName();

    /**
     * Returns the time to live
     * 
     * @return the time to live
     */
    long timeToLive();

    /**
     * Spooler type requested by this description.
     */
    String type();

    /**
     * Hidden flag requested by this description.
     */
    boolean hidden();

}
