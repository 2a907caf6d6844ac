/*
 * Base for strategies that holds a required context string and fixes the order of execution. The
 * final execute logs the service, sets EF_ROOT and, when present, an expanded EF_PLUGIN_PATH in
 * the service environment, and only then calls the subclass's doExecute. Subclasses supply
 * doExecute and getSuperUser; isSuperUserRunningJVM compares the JVM's user.name property with
 * that super user.
 */
package com.raldanor.common.strategy;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.Service;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.Random;

/**
 * AbstractServiceStrategy
 * 
 * 
 */
public abstract class AbstractServiceStrategy implements ServiceStrategy {

    /**
     * the JVM Owner
     */
    protected static final String JVM_OWNER = System.getProperty("user.name");

    /**
     * the random generator for the "unique" IDs
     */
    private static final Random RANDOM = new Random();

    /**
     * the Strategy Context
     */
    private final String context;

    public AbstractServiceStrategy(String context) {

        super();
        // Rejecting null here lets getContext return the value unchecked; CompositeStrategy.add
        // uses it as the map key for this strategy.
        if (context == null)
            throw new IllegalArgumentException("Null context");

        this.context = context;

    }

    /**
     * Returns the Log instance
     * 
     * @return the Log instance
     */
    protected Log getLog() {
        // The log is looked up on each call, keyed on the runtime subclass, so messages name the
        // concrete strategy.
        return LogFactory.getLog(getClass());
    }

    /**
     * @see com.raldanor.common.strategy.ServiceStrategy#getContext()
     */
    @Override
    public String getContext() {
        return this.context;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Returns a "unique" ID
     * 
     * @return a "unique" ID
     */
    protected synchronized String getUniqueID() {
        // The ID is the decimal text of a random int, so it may carry a leading minus sign.
        return Integer.toString(RANDOM.nextInt());
    }

    /**
     * @see com.raldanor.common.strategy.ServiceStrategy#execute(com.raldanor.common.service.Service, boolean)
     */
    @Override
    public final Service execute(Service service, boolean local) throws ServiceExecuteException {

        // The environment is set before doExecute, so every subclass sees EF_ROOT without setting
        // it itself.
        dumpService(service);
        if (service.getSpooler() != null)
            getLog().debug("synchronized spooler: new dir (" + service.getSpooler().getWorkingDirectory() + ")");

        service.setEnv("EF_ROOT", Utils.getEfRoot());

        final String pluginPath = service.getProperty("EF_PLUGIN_PATH");
        // EF_PLUGIN_PATH moves from a service property into the environment only when Utils.isVoid
        // rejects it, and it passes through Utils.expand on the way.
        if (!Utils.isVoid(pluginPath)) {
            service.setEnv("EF_PLUGIN_PATH", Utils.expand(pluginPath));
        }

        getLog().debug("set " + "EF_ROOT in environment");

        return doExecute(service, local);

    }

    private void dumpService(Service service) {
        // Checking the level first avoids building the message string when debug output is off.
        if (this.getLog().isDebugEnabled())
            this.getLog().debug("executing service (" + getServiceInfo(service) + ")");
    }

    private static String getServiceInfo(Service service) {
        String suffix = "";
        // The suffix marks AuthorizationService instances in the log line only; it has no effect
        // on execution.
        if (service instanceof AuthorizationService) {
            suffix = "(AUTHENTICATION phase)";
        }
        return service.URI() + suffix;
    }

    protected abstract Service doExecute(Service service, boolean local) throws ServiceExecuteException;

    /**
     * Returns true if the currently running JVM is the super user
     * 
     * @return true if the currently running JVM is the super user
     */
    protected boolean isSuperUserRunningJVM() {
        // When JVM_OWNER is void the result is false, whatever getSuperUser returns.
        return !Utils.isVoid(JVM_OWNER) && JVM_OWNER.equals(getSuperUser());
    }

    protected abstract String getSuperUser();
}
