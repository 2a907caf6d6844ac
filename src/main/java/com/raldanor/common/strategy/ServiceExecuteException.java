package com.raldanor.common.strategy;

/**
 * 
 * ServiceExecuteException
 * 
 * 
 */
public class ServiceExecuteException extends Exception {

    /**
     * Creates a new ServiceExecuteException
     * 
     * @param message
     *            the error message
     */
    public ServiceExecuteException(String message) {
        super(message);
    }

    /**
     * Creates a new ServiceExecuteException
     * 
     * @param message
     *            the error message
     * @param t
     *            the Throwable
     */
    public ServiceExecuteException(String message, Throwable t) {
        // Keeps the cause so the underlying failure stays attached.
        super(message, t);
    }

}
