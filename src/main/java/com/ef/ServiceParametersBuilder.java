/*
 * Collects service parameters in a HashMap, runs them against a service URI through the
 * environment, and keeps the resulting node. The error checks and getOutput read only that stored
 * node, so execute has to run before they give meaningful answers.
 */
package com.ef;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Collects the parameters of a service, runs it through the scriptlet environment and keeps its output.
 */
public final class ServiceParametersBuilder {

    private final Map<String, Object> parameters;
    private Node output;

    private ServiceParametersBuilder(final Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public static ServiceParametersBuilder newHashMap() {
        return new ServiceParametersBuilder(new HashMap<>());
    }

    /**
     * A key added here replaces any earlier value under the same name, because the backing map is
     * a plain HashMap.
     */
    public ServiceParametersBuilder putAll(final Map<String, ?> values) {
        parameters.putAll(values);
        return this;
    }

    public void execute(final ScriptletEnvironment raldanor, final String serviceUri) {
        output = raldanor.execute(serviceUri, parameters);
    }

    public boolean hasError() {
        return getEFError() != null;
    }

    public EFError getEFError() {
        return EfUtils.getFirstEFError(output);
    }

    public Node getOutput() {
        return output;
    }
}
