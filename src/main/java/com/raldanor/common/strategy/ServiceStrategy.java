package com.raldanor.common.strategy;

import com.raldanor.common.service.Service;

/**
 * ServiceStrategy. This declares the basic method of a Service Strategy
 */
public interface ServiceStrategy {

    /**
     * Context names. ServiceStrategyFactory matches OS and SCRIPTLET case-insensitively to decide
     * whether to install its built-in strategies.
     */
    String OS = "os";
    String AFS = "afs";
    String GLOBUS = "globus";
    String SCRIPTLET = "script";

    /**
     * Returns the context served by this strategy
     * 
     * @return context
     */
    String getContext();

    /**
     * Executes a service based on a specific strategy
     * 
     * @param svc
     *            the service description
     * @param local
     *            the local flag
     * @return a Service
     * @throws ServiceExecuteException
     *             the exception
     */
    Service execute(Service svc, boolean local) throws ServiceExecuteException;
}
