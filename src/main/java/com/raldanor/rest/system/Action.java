/*
 * Flattens an ActionDescription into a JSON view with three string fields, id, result and
 * encoding, which Jackson reads and writes through the field annotations.
 */
package com.raldanor.rest.system;

import com.raldanor.rest.system.services.ActionDescription;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Action {

    @JsonProperty("id")
    private String id;

    @JsonProperty("result")
    private String result;

    @JsonProperty("encoding")
    private String encoding;

    public Action() {
    }

    public Action(final ActionDescription action) {
        this.id = action.getId();
        // The description's result type is published under the JSON key result.
        this.result = action.getResultType();
        this.encoding = action.getEncoding();
    }

    public String getId() {
        return this.id;
    }

    public String getResult() {
        return this.result;
    }

    public String getEncoding() {
        return this.encoding;
    }

}
