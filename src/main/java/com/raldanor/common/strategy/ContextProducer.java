package com.raldanor.common.strategy;

/**
 * ContextProducer
 * 
 * 
 */
public interface ContextProducer {

    /**
     * Produce the ContextIterators from the AgentInfo
     * 
     * @param agent
     *            the agent ID
     * @return the ContextIterator instance
     */
    ContextIterator produce(String agent);
}
