/*
 * Checked exception carrying a message together with the underlying cause.
 */
package com.raldanor.common.service;

public class InvalidQueryException extends Exception {

    public InvalidQueryException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
