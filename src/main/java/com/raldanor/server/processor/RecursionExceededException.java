package com.raldanor.server.processor;

/**
 * 
 * This internal Exception class is thrown in order to abort command processing 
 * when post processing exceeds the maximum recursion level
 * 
 *
 */
public class RecursionExceededException extends Exception {

    int maxRecursionLevel;

    /**
     * The message carries the limit, e.g. "Max recursion limit (10) has been exceeded."
     */
    public RecursionExceededException(final int maxRecursion) {
        super("Max recursion limit (" + maxRecursion + ") has been exceeded.\n");
    }

}
