/*
 * Routes a service to one of several child strategies, picked by the service's EF_CONTEXT property
 * and keyed by each child's own context. Children are registered through add. When no child
 * matches, execute logs a warning and returns the service without running it. toString is built
 * once and then reused.
 */
package com.raldanor.common.strategy;

import com.raldanor.common.service.Service;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * CompositeStrategy
 * 
 * 
 */
public class CompositeStrategy implements ServiceStrategy {

    /**
     * the strategies found for this strategy
     */
    private final Map<String, ServiceStrategy> strategies = new HashMap<>();

    /**
     * the toString code
     */
    private String toString;

    /**
     * the Service Strategy ID
     */
    private final String context;

    public CompositeStrategy(String context) {
        super();
        this.context = context;
    }

    /**
     * @see com.raldanor.common.strategy.ServiceStrategy#getContext()
     */
    @Override
    public String getContext() {
        return this.context;
    }

    /**
     * @see com.raldanor.common.strategy.ServiceStrategy#execute(com.raldanor.common.service.Service, boolean)
     */
    @Override
    public Service execute(Service svc, boolean local) throws ServiceExecuteException {

        if (svc != null) {

            final String context = svc.getProperty("EF_CONTEXT");
            // If the property is null, HashMap still performs the lookup, for a null key, instead
            // of throwing.
            final ServiceStrategy cr = this.getStrategies().get(context);
            this.getLog().debug("found class (" + cr + ") for context (" + context + ")");
            if (cr != null)
                return cr.execute(svc, local);

            this.getLog().warn("No strategy for context (" + context + ") in service (" + svc.URI() + ")");

        }

        // A null service comes back as null; an unmatched one comes back as the same instance, not
        // executed.
        return svc;

    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        // The text is built on the first call and reused, so strategies added afterwards do not
        // appear in it.
        if (this.toString == null) {

            this.toString = "CompositeStrategy{";
            for (final Map.Entry<String, ServiceStrategy> e : this.strategies.entrySet())
                this.toString += e.getKey() + "==" + e.getValue() + "; ";
            this.toString += "}";

        }
        return this.toString;

    }

    /**
     * Adds a strategy to the composite strategy
     * 
     * @param cr
     *            the ServiceStrategy instance
     */
    protected void add(ServiceStrategy cr) {
        if (cr != null)
            this.getStrategies().put(cr.getContext(), cr);
    }

    /**
     * This returns the live map, so changes made through it alter routing in execute.
     */
    Map<String, ServiceStrategy> getStrategies() {
        return this.strategies;
    }

    /**
     * Returns the Log instance
     * 
     * @return the Log instance
     */
    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }

}
