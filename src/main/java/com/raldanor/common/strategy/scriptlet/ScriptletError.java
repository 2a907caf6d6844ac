package com.raldanor.common.strategy.scriptlet;

/**
 * Extends Error, not Exception, so catch (Exception) blocks in scriptlet or framework code do not
 * catch it.
 */
final class ScriptletError extends Error {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -3425533452884546291L;

    /**
     * Creates a new error
     */
    ScriptletError(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new error
     */
    ScriptletError(final String message) {
        this(message, null);
    }
}
