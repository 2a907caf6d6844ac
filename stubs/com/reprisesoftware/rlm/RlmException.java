/*
 * Stand-in for the commercial RLM licence-server client (Reprise License
 * Manager, com.reprisesoftware.rlm), which always refuses.
 */
package com.reprisesoftware.rlm;

/**
 * An RLM error with its RLM status code.
 */
public class RlmException extends Exception {
    private final int code;

    public RlmException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
