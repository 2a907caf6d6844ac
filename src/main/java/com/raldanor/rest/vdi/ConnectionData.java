package com.raldanor.rest.vdi;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a client needs to connect to a session: a URL, or the content of a connection file.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ConnectionData {

    /**
     * Serialized as the single JSON field connection; the setter returns this, so calls chain.
     */
    @JsonProperty("connection")
    private String connection;
}
