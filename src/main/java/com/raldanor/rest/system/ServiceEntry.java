/*
 * Flattens a ServiceDescription into a short id, the full id as uri, and its name for the REST
 * service listing.
 */
package com.raldanor.rest.system;

import com.raldanor.rest.system.services.ServiceDescription;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * A service of an SDF, as listed by the REST API.
 */
@Getter
public class ServiceEntry {

    @JsonProperty("id")
    private final String id;

    @JsonProperty("uri")
    private final String uri;

    @JsonProperty("name")
    private final String name;

    public ServiceEntry(final ServiceDescription serviceDescription) {
        // The short id is the part after the last slash, so "/services/foo" gives "foo"; with no
        // slash at all, substringAfterLast gives an empty string.
        this.id = StringUtils.substringAfterLast(serviceDescription.getId(), "/");
        this.uri = serviceDescription.getId();
        this.name = serviceDescription.getName();
    }
}
