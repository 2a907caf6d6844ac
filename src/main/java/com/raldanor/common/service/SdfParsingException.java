package com.raldanor.common.service;

/**
 * This exception is raised when there is parse problems with an SDF file
 * 
 */
public class SdfParsingException extends Exception {
    /**
     * Constructor
     * 
     * @param message
     *            the message associated with the exception
     */
    public SdfParsingException(String message) {
        // This is a checked exception, so parseSDF callers must handle it. ensureSDF turns it into
        // a warning.
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message
     *            the message associated with the exception
     * @param cause
     *            the cause of this exception
     */
    public SdfParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
