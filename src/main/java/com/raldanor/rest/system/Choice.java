/*
 * Copies the value, label and selected flag of a ChoiceDescription into a JSON view whose fields
 * are set only in the constructor and exposed through getters.
 */
package com.raldanor.rest.system;

import com.raldanor.rest.system.services.ChoiceDescription;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 *
 * Support the rest API to query the list of the services
 *
 *
 */
public class Choice {

    @JsonProperty("value")
    private String value;

    @JsonProperty("label")
    private String label;

    @JsonProperty("selected")
    private boolean selected;

    /**
     * There is no empty constructor, so every instance is built from a ChoiceDescription.
     */
    public Choice(final ChoiceDescription cd) {
        this.value = cd.getValue();
        this.label = cd.getLabel();
        this.selected = cd.isSelected();
    }

    public String getValue() {
        return this.value;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isSelected() {
        return this.selected;
    }

}
