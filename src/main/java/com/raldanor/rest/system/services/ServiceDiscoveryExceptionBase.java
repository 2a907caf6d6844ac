/*
 * Base checked exception that keeps its message in a separate settable field as well as in the
 * standard Throwable message. setExceptionMessage changes only that field, so getMessage keeps the
 * constructor value.
 */
package com.raldanor.rest.system.services;

public class ServiceDiscoveryExceptionBase extends Exception {
    private String exceptionMessage;

    public ServiceDiscoveryExceptionBase(final String message) {
        super(message);

        setExceptionMessage(message);
    }

    public void setExceptionMessage(final String message) {
        exceptionMessage = message;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }
}
