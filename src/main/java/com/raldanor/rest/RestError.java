package com.raldanor.rest;

import com.raldanor.common.utils.xml.XMLUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Element;

/**
 * An error answered by the REST API.
 */
@Getter
@Setter
public class RestError {

    @JsonProperty("type")
    private String type;

    @JsonProperty("service")
    private String service;

    @JsonProperty("title")
    private String title;

    @JsonProperty("message")
    private String message;

    /**
     * @param efError an {@code ef:error} element, with its {@code type} attribute and its
     *        {@code ef:title} and {@code ef:message} children
     * @return the REST error it describes
     */
    public static RestError of(final Element efError) {
        // service is never set here. title and message are trimmed, but type is not, and a missing
        // type attribute gives an empty string.
        final RestError error = new RestError();
        error.type = efError.getAttribute("type");
        error.title = XMLUtils.asText(efError.getElementsByTagName("ef:title")).trim();
        error.message = XMLUtils.asText(efError.getElementsByTagName("ef:message")).trim();
        return error;
    }
}
