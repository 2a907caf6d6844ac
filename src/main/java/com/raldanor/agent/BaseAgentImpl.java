/*
 * Shared base for agents. execute stores the current service in the ContextUtils context under
 * agent.service for the length of doExecute, which subclasses supply, and removes it afterwards
 * even on failure. While that entry is present, toString and getPrefix report 'authenticating' or
 * 'executing' instead of the fixed strategy description. Subclasses call setLoggingContext and
 * dumpServiceExecution to tag and log each run.
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;

import java.io.IOException;

abstract class BaseAgentImpl implements Agent {

    private static final String AGENT_SERVICE = "agent.service";

    final ServiceStrategy strategy;

    private final String toString;

    BaseAgentImpl(final ServiceStrategy strategy) {
        this.strategy = strategy;
        // Built once, since the strategy stays fixed for the agent's lifetime.
        this.toString = String.format("Agent [installed strategies: %s]", strategy);
    }

    @Override
    public final Service execute(final Service service) throws IOException, ServiceExecuteException {
        ContextUtils.getContext().put(AGENT_SERVICE, service);
        try {
            return doExecute(service);
        }
        finally {
            ContextUtils.getContext().remove(AGENT_SERVICE);
        }
    }

    abstract Service doExecute(final Service service) throws IOException, ServiceExecuteException;

    public String getPrefix() {
        if (ContextUtils.getContext().get(AGENT_SERVICE) instanceof AuthorizationService) {
            return "authenticating";
        }
        else {
            return "executing";
        }
    }

    void dumpServiceExecution(final Service service) {

        if (getLogger().isInfoEnabled()) {
            getLogger().info(String.format("Executing '%s'", getServiceInfo(service)));
        }
    }

    private static String getServiceInfo(final Service service) {
        // For an AuthorizationService with URI x this gives 'x(AUTHENTICATION phase)', with no
        // space between the two parts.
        final String suffix = service instanceof AuthorizationService ? "(AUTHENTICATION phase)" : "";
        return service.URI() + suffix;
    }

    /**
     * TID is added on every call, while uri and EF_USER are added only if absent. host comes from
     * EF_RMI_CLIENT_HOST, which RemoteAgentImpl sets, or from REMOTE_ADDR when that attribute is
     * void.
     */
    void setLoggingContext(final Service service) {
        final LoggingContext context = LoggingContext.getCurrentLoggingContext();

        context.add("TID", service.getAttribute("TID"));

        if (context.get("uri") == null)
            context.add("uri", service.URI());

        if (context.get("EF_USER") == null)
            context.add("EF_USER", service.getProperty("EF_USER"));

        if (Utils.isVoid((String) service.getAttribute("EF_RMI_CLIENT_HOST"))) {
            context.add("host", service.getAttribute("REMOTE_ADDR"));
        }
        else {
            context.add("host", service.getAttribute("EF_RMI_CLIENT_HOST"));
        }
    }

    ServiceStrategy getStrategy() {
        return this.strategy;
    }

    @Override
    public final String toString() {
        if (ContextUtils.getContext().get(AGENT_SERVICE) == null) {
            return toString;
        }
        else {
            return getPrefix();
        }
    }

    private Log getLogger() {
        return LogFactory.getLog(getClass());
    }

}
