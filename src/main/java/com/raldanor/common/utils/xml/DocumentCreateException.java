package com.raldanor.common.utils.xml;

/**
 * This exception is thrown when a specific XML Document cannot be built
 *
 */
public class DocumentCreateException extends Exception {

    /**
     * Construct a new <code>DocumentCreateException</code> with the specified message.
     *
     * @param message the exception's message
     */
    public DocumentCreateException(final String message) {
        // Used when there is no underlying error, such as a void systemID.
        super(message);
    }

    /**
     * Construct a new <code>DocumentCreateException</code> with the specified message and underlying
     * throwable.
     *
     * @param message the exception's message
     * @param throwable the underlying throwable
     */
    public DocumentCreateException(final String message, final Throwable throwable) {
        // Keeps the IO, SAX or source-creation error as the cause, so it stays in the stack trace.
        super(message, throwable);
    }
}
