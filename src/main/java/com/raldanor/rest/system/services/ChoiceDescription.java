/*
 * Serializable value and label pair for one choice of an option. Value and label are fixed at
 * construction; selected is the only mutable field.
 */
package com.raldanor.rest.system.services;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A choice of a list, radio or boolean service option.
 */
@Getter
public class ChoiceDescription implements Serializable {

    private static final long serialVersionUID = -2093447795161383342L;

    private final String value;
    private final String label;
    /**
     * Starts false and is changed only through its setter.
     */
    @Setter
    private boolean selected;

    public ChoiceDescription(final String value, final String label) {
        this.value = value;
        this.label = label;
    }
}
