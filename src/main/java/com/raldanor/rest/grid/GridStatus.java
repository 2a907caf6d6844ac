/*
 * Holds one status element read from grid XML: four attributes copied as strings plus the
 * element's text as the value, exposed through getters and written to JSON by Jackson under the
 * annotated names.
 */
package com.raldanor.rest.grid;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NonNull;

import org.w3c.dom.Element;

public class GridStatus {
    @JsonProperty("base")
    private String base;
    @JsonProperty("batch")
    private String batch;
    @JsonProperty("ef")
    private String ef;
    @JsonProperty("grid")
    private String grid;
    @JsonProperty("value")
    private String value;

    static public GridStatus of(@NonNull Element statusElement) {
        GridStatus status = new GridStatus();
        status.base = statusElement.getAttribute("base");
        status.batch = statusElement.getAttribute("batch");
        status.ef = statusElement.getAttribute("ef");
        status.grid = statusElement.getAttribute("grid");
        status.value = statusElement.getTextContent();
        return status;
    }

    public String getBase() {
        return base;
    }

    public String getBatch() {
        return batch;
    }

    public String getEf() {
        return ef;
    }

    public String getGrid() {
        return grid;
    }

    public String getValue() {
        return value;
    }
}
