package com.raldanor.common.service;

/**
 * Agent information that also carries the URL of the next agent.
 */
public interface CompositeAgentInfo extends AgentInfo {

    /**
     * Returns the URL of the next agent
     *
     */
    public String getNextUrl();

}
