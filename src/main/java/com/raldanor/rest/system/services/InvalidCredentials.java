package com.raldanor.rest.system.services;

/**
 * Signals that a specific credentials is not valid
 *
 *
 */
public class InvalidCredentials extends ServiceDiscoveryExceptionBase {

    private static final long serialVersionUID = -3607388488224725129L;

    /**
     * Credentials tied to the failure. Null when built with the message-only constructor and never
     * set.
     */
    private Credentials[] credentials;

    /**
     * Public constructor
     *
     * @param message
     */
    public InvalidCredentials(final String message) {
        super(message);
    }

    /**
     * Public constructor
     *
     * @param message the exception message
     * @param credentials the credentials
     */
    public InvalidCredentials(final String message, final Credentials[] credentials) {
        // Delegates the message, then keeps a reference to the given array as is.
        this(message);
        this.credentials = credentials;
    }

    /**
     * Set credentials
     *
     * @param theCredentials the credentials to set
     */
    public void setCredentials(final Credentials[] theCredentials) {
        this.credentials = theCredentials;
    }

    /**
     * Get credentials
     *
     * @return the credentials
     */
    public Credentials[] getCredentials() {
        return this.credentials;
    }

}
