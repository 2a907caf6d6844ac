/*
 * Immutable pair of service and message, serialized by Jackson as the JSON body of a REST
 * operation that completed.
 */
package com.raldanor.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * The answer of a REST operation that completed.
 */
@Getter
public class RestResponse {

    @JsonProperty("service")
    private final String service;

    @JsonProperty("message")
    private final String message;

    public RestResponse(final String service, final String message) {
        this.service = service;
        this.message = message;
    }
}
