/*
 * Wraps one job reason text. The no-argument constructor sets the value to an empty string rather
 * than null.
 */
package com.raldanor.rest.grid;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Reason {
    @JsonProperty("value")
    private String value;

    public Reason() {
        this("");
    }

    public Reason(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
