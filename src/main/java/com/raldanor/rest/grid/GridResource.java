/*
 * Holds one grid resource's name, maximum and value as strings, built either from an XML element
 * or empty for JSON binding through the annotated fields.
 */
package com.raldanor.rest.grid;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NonNull;

import org.w3c.dom.Element;

public class GridResource {

    @JsonProperty("name")
    private String name;

    @JsonProperty("max")
    private String max;

    @JsonProperty("value")
    private String value;

    public GridResource(@NonNull Element resourceElement) {
        // Name and max come from attributes, while value is the element's whole text content,
        // including text inside any child elements.
        this(resourceElement.getAttribute("name"), 
                resourceElement.getAttribute("max"),
                resourceElement.getTextContent());
    }

    public GridResource() {
        // Every field starts as an empty string, so getters return empty text rather than null
        // unless binding later sets them.
        this("", "", "");
    }

    private GridResource(String name, String max, String value) {
        this.name = name;
        this.max = max;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getMax() {
        return max;
    }

    public String getValue() {
        return value;
    }
}
