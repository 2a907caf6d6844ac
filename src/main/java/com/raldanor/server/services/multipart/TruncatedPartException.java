package com.raldanor.server.services.multipart;

import java.io.IOException;

/**
 * Thrown when a multipart body ends before its closing boundary (e.g. a cancelled upload).
 */
public class TruncatedPartException extends IOException {

    private static final long serialVersionUID = 6427413541871012306L;

    public TruncatedPartException(IOException cause) {
        // Keeps the cause's message in its own message and the cause for its stack trace.
        super("Truncated multipart body: " + cause.getMessage(), cause);
    }
}
