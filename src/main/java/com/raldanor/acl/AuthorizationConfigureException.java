/*
 * Checked exception for ACL configuration problems, carrying a message, a cause, or both, through
 * the standard Exception constructors.
 */
package com.raldanor.acl;

public class AuthorizationConfigureException extends Exception{

    public AuthorizationConfigureException(String message) {
        super(message);
    }

    public AuthorizationConfigureException(Throwable throwable) {
        super(throwable);
    }

    public AuthorizationConfigureException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
