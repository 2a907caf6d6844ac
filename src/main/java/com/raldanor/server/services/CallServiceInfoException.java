/*
 * Checked exception for invalid call-service definitions; each constructor hands its message and
 * cause straight to Exception.
 */
package com.raldanor.server.services;

public class CallServiceInfoException extends Exception {

    public CallServiceInfoException() {
        super();
    }

    public CallServiceInfoException(final String message) {
        super(message);
    }

    public CallServiceInfoException(final Throwable cause) {
        super(cause);
    }

    public CallServiceInfoException(final String message,
                                    final Throwable cause) {
        super(message, cause);
    }



}
