/*
 * Builds a JSON view of a service from a ServiceDescription: the full description id becomes uri
 * and its last path segment becomes id. Each option and action description is wrapped in an Option
 * or Action, keeping array order.
 */
package com.raldanor.rest.system;

import com.raldanor.rest.system.services.ActionDescription;
import com.raldanor.rest.system.services.OptionDescription;
import com.raldanor.rest.system.services.ServiceDescription;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("squid:S1948")
public class Service {

    @JsonProperty("id")
    private String id;

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("name")
    private String name;

    @JsonProperty("options")
    private List<Option> options;

    @JsonProperty("actions")
    private List<Action> actions;

    public Service() {
    }

    public Service(final ServiceDescription serviceDescription) {
        // A description id of //plugin/sdf/svc gives svc. An id with no slash gives an empty
        // string, and a null id gives null.
        this.id = StringUtils.substringAfterLast(serviceDescription.getId(), "/");
        this.uri = serviceDescription.getId();
        this.name = serviceDescription.getName();
        this.options = this.createOptions(serviceDescription.getOptions());
        this.actions = this.createActions(serviceDescription.getActions());
    }

    /**
     * A null options array makes Arrays.asList throw NullPointerException; an empty array gives an
     * empty list.
     */
    private List<Option> createOptions(final OptionDescription[] options) {
        final List<Option> list = new ArrayList<>();
        Arrays.asList(options).forEach((OptionDescription od) -> {
            list.add(new Option(od));
        });
        return list;
    }

    /**
     * Same null and empty behaviour as createOptions, applied to the action descriptions.
     */
    private List<Action> createActions(final ActionDescription[] actions) {
        final List<Action> list = new ArrayList<>();
        Arrays.asList(actions).forEach((ActionDescription action) -> {
            list.add(new Action(action));
        });
        return list;
    }

    public String getId() {
        return this.id;
    }

    public String getUri() {
        return this.uri;
    }

    public String getName() {
        return this.name;
    }

    public List<Option> getOptions() {
        return this.options;
    }

    public List<Action> getActions() {
        return this.actions;
    }
}
