/*
 * Carries the fields of a service call (sdf, service uri, action, spooler uri and ServiceParam
 * options) and exposes them through getters only.
 */
package com.raldanor.rest.system;

import java.util.List;

public class ServiceRequest {

    private String sdf;
    private String uri;
    private String action;
    private String spoolerUri;
    /**
     * Each ServiceParam pairs one name with zero or more values.
     */
    private List<ServiceParam> options;

    public String getSdf() {
        return this.sdf;
    }

    public String getUri() {
        return this.uri;
    }

    public String getAction() {
        return this.action;
    }

    public String getSpoolerUri() {
        return this.spoolerUri;
    }

    public List<ServiceParam> getOptions() {
        return this.options;
    }
}
