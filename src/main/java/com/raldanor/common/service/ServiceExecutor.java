package com.raldanor.common.service;

import com.raldanor.common.strategy.ServiceExecuteException;

/**
 * This encapsulate the execution of services. Just create a service, and pass
 * it for execution, receiving the same service object with updated information
 */
public interface ServiceExecutor {
    /**
     * Attribute key for passing up the agent info to the ServiceProcessor
     */
    public static final String AGENT_INFO_KEY = "agent.info.key";

    /**
     * Specify a key of a configured Profiler, used to gather profiling
     * information.
     */
    public static final String PROFILER_KEY = "profiler.key";

    /**
     * Clear all resources used by this executor.
     */
    public void clear();

    /**
     * This method accepts an object that implements Service, with all the
     * properties required, and executes it.
     * 
     * @param service
     *            the service to execute, at this point can be partially
     *            initialized
     * @return the executed service
     * @throws ServiceExecuteException
     *             if there is a problem with the execution
     */
    public Service execute(Service service) throws ServiceExecuteException;
}
