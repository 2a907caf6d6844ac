/*
 * Builds the JSON view of a service option from its OptionDescription by copying the scalar fields
 * and converting each ChoiceDescription into a Choice, keeping their order.
 */
package com.raldanor.rest.system;

import com.raldanor.rest.system.services.ChoiceDescription;
import com.raldanor.rest.system.services.OptionDescription;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * An option of a service, as described by the REST API.
 */
@Getter
public class Option {

    @JsonProperty("id")
    private final String id;

    @JsonProperty("label")
    private final String label;

    @JsonProperty("type")
    private final String type;

    @JsonProperty("defaultValue")
    private final String defaultValue;

    @JsonProperty("multi")
    private final boolean multi;

    /**
     * Filled only in the constructor, and left empty, never null, when the description has no
     * choices.
     */
    @JsonProperty("choices")
    private final List<Choice> choices = new ArrayList<>();

    public Option(final OptionDescription od) {
        this.id = od.getId();
        this.label = od.getLabel();
        this.type = od.getType();
        this.defaultValue = od.getDefaultValue();
        this.multi = od.isMulti();
        // A null choice list in the description is read as no choices.
        if (od.getChoices() != null) {
            for (final ChoiceDescription cd : od.getChoices()) {
                choices.add(new Choice(cd));
            }
        }
    }
}
