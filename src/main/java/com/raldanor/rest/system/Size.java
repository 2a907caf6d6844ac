/*
 * Pairs a numeric value with a unit label for JSON output, such as a file's byte count with the
 * unit bytes.
 */
package com.raldanor.rest.system;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("squid:S1948")
public class Size {

    /**
     * Shared folder marker with value 0 and unit --; because it is mutable, its setters affect
     * every holder.
     */
    public static final Size FOLDER_SIZE = new Size(0, "--");

    @JsonProperty("value")
    private long value;

    @JsonProperty("unit")
    private String unit;

    public Size(final long value, final String unit) {
        this.value = value;
        this.unit = unit;
    }

    @JsonProperty("value")
    public void setValue(final long value) {
        this.value = value;
    }

    @JsonProperty("unit")
    public void setUnit(final String unit) {
        this.unit = unit;
    }

    public long getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
