package com.raldanor.common.strategy.scriptlet;

/**
 * Internal exception signalling that a scriptlet exited with a given status.
 */
final class ScriptletExited extends SecurityException {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -8221661963418881080L;

    /**
     * The exit status.
     */
    private final int status;

    /**
     * Creates a new exception with the given exit status.
     *
     * @param status the exit status.
     */
    ScriptletExited(final int status) {
        // No message is given to the superclass, so getMessage() returns null. The status is the
        // only payload. Being a SecurityException, it is unchecked and needs no throws clause.
        this.status = status;
    }

    /**
     * Returns the exit status.
     *
     * @return the exit status.
     */
    int getStatus() {
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // For status 3 this gives "ScriptletExited: status<3>", which is what logs show in place
        // of a message.
        return getClass().getSimpleName()
               + ": status<"
               + status
               + ">";
    }
}
