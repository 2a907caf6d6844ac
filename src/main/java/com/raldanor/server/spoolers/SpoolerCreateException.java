package com.raldanor.server.spoolers;

import java.io.File;

/**
 * The Class SpoolerCreateException.
 */
public class SpoolerCreateException extends RuntimeException {

    /**
     * Instantiates a new spooler create exception.
     * 
     * @param directory
     *            the directory
     */
    SpoolerCreateException(File directory) {
        super("Unable to create [" + directory + "] directory or one of its parents");
    }

    /**
     * Instantiates a new spooler create exception.
     * 
     * @param message
     *            the message
     */
    SpoolerCreateException(String message) {
        // Thrown by add for a duplicate URI. Being unchecked, it passes through create without a
        // throws clause.
        super(message);
    }
}
