/*
 * Holds one timed call as a serializable value: a tag, a message and the elapsed time in
 * milliseconds. The setters fill it, and toString prints the tag, then the time, then the message.
 */
package com.raldanor.timing;

import java.io.Serializable;

/**
 * The time spent in one call of a {@link Traced} method.
 */
public class TimingSample implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tag;
    private String message;
    private long elapsedTime;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    @Override
    public String toString() {
        return String.format("%s: %d ms %s", tag, elapsedTime, message);
    }
}
