/*
 * Checked exception raised when a source cannot be built from its input, such as a missing path or
 * an unopenable URL.
 */
package com.raldanor.common.utils.sources;

public class SourceCreateException
        extends Exception {

    public SourceCreateException(final String message) {
        super(message);
    }

    public SourceCreateException(final Throwable t) {
        super(t);
    }

    public SourceCreateException(final String message, final Throwable t) {
        super(message, t);
    }
}
