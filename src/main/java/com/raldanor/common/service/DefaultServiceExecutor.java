/*
 * Runs a service on a remote agent. The agent info comes either from the service's cached
 * attribute or from the definition store, and the AgentCreator turns it into an Agent. Before the
 * call the service is stamped with version and TID attributes, and afterwards they are stripped
 * again. A first RemoteException triggers one retry with a forced fresh lookup; a second one, any
 * other IOException, or a failure to resolve the agent becomes a ServiceExecuteException. Services
 * whose EF_CONTEXT property is script get an agent info that reports itself local and a spooler
 * forced server-local.
 */
package com.raldanor.common.service;

import com.raldanor.agent.AgentCreator;
import com.raldanor.common.agent.Agent;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.ServerError;

import javax.inject.Inject;

public class DefaultServiceExecutor
        implements ServiceExecutor
{
    //////// FIELDS
    private final ServiceDefinitionStore store;
    private final AgentCreator agentCreator;

    //////// CONSTRUCTORS
    @Inject
    public DefaultServiceExecutor(ServiceDefinitionStore store,
                                  AgentCreator agentCreator) {
        this.store = store;
        this.agentCreator = agentCreator;
    }

    //////// PUBLIC INSTANCE METHODS
    @Override
    public void clear() {
        // Only the AgentCreator holds state to reset; this executor's own fields are final
        // references.
        agentCreator.clear();
    }

    //returns the service resulting from the agent execution
    @Override
    public Service execute(Service service)
            throws ServiceExecuteException {
        try {
            //first attempt uses the cached agent,
            //on a remote failure a fresh lookup is forced
            boolean forceLookup = false;
            //guaranteed not to endlessly loop since second pass leaves 'forceLookup' still true 
            while (true) {
                // Resolved outside the inner try, so a lookup or creation failure skips both the
                // retry and the finally and goes straight to the outer catch.
                final Agent agent = getAgentFor(service, forceLookup);
                try {
                    // The finally below strips these attributes again, so they exist only while
                    // the agent holds the service.
                    adjust(service);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("about to execute service ("
                                       + service.URI()
                                       + ") on agent ("
                                       + agent
                                       + ")");
                    }
                    // The agent may return a different object; because the variable is reassigned
                    // before the finally runs, the cleanup acts on the returned service, not the
                    // one passed in.
                    service = agent.execute(service);
                    return service;
                }
                catch (final RemoteException re) {
                    getLog().error("Error executing service ("
                                   + service.URI()
                                   + ") on agent ("
                                   + agent
                                   + ")",
                                   re);
                    //we already touched that refreshed-but-still-damaged agent
                    if (forceLookup) {
                        // Second failure in a row, so give up. This runs before the finally, so
                        // the cached agent info is still on the service and the message can name
                        // its URL.
                        throw handleRemoteException (re,
                                                     service);
                    }
                    //first 'execute' failure: retry with a fresh lookup
                    forceLookup = true;
                }
                catch (final IOException ioe) {
                    // Reached only for I/O failures other than RemoteException, since that
                    // subclass is caught above; these get no retry.
                    throw handleIOException(ioe);
                }
                finally {
                    // Runs after every pass, including the failed first one. Because it also
                    // removes the cached agent info, the retry's findAgentInfo goes back to the
                    // store instead of reusing the same info.
                    removeAdjustments(service);
                }
            }
        }
        catch (final Exception e) {
            // Exceptions already translated by the handlers above arrive here as
            // ServiceExecuteException and are rethrown as is, not wrapped a second time.
            if (e instanceof ServiceExecuteException) {
                throw (ServiceExecuteException)e;
            }
            // Anything else, such as a failure resolving or creating the agent, becomes a generic
            // contact error naming the agent URL still cached on the service, if any.
            throw handleAgentContactException(e,
                                              service);
        }
    }

    /**
     * OWNERSHIP_CHANGED must hold a String. A missing attribute parses as false and leaves the
     * spooler alone, while "true" in any case clears the server-local flag and saves the spooler.
     */
    private void removeAdjustments(final Service service) {
        service.removeAttribute("agent.info.key");
        service.removeAttribute("EF_VERSION");
        service.removeAttribute("TID");
        if (Boolean.parseBoolean((String)service.getAttribute("OWNERSHIP_CHANGED"))) {
            service.getSpooler().forceServerLocal(false);
            Utils.locate (SpoolerRepository.class).update(service.getSpooler());
        }
    }

    /**
     * Both values travel with the service only for the duration of one agent call;
     * removeAdjustments takes them off again.
     */
    private void adjust(final Service service) {
        service.setAttribute("EF_VERSION",
                             Version.VERSION);
        service.setAttribute("TID",
                             LoggingContext.getCurrentLoggingContext().get("TID"));
    }

    /**
     * forceLookup is passed straight to AgentCreator.create and is true only on the retry after a
     * RemoteException.
     */
    private Agent getAgentFor(final Service service,
                              final boolean forceLookup)
            throws Exception {
        return getAgentFrom(findAgentInfo(service),
                            forceLookup);
    }

    /**
     * The cached attribute wins. Otherwise the store is queried by agent name and a non-null
     * answer is cached on the service; a null answer is passed on to the creator unwrapped.
     */
    private AgentInfo findAgentInfo(final Service service) {
        AgentInfo agentInfo = (AgentInfo)service.getAttribute("agent.info.key");
        if (agentInfo == null) {
            agentInfo = store.getAgentInfo(getAgentName(service));
            if (agentInfo != null) {
                //caching
                service.setAttribute("agent.info.key",
                                     agentInfo);
            }
        }
        return wrap(agentInfo,
                    service);
    }

    private AgentInfo wrap(final AgentInfo agentInfo,
                           final Service service) {
        AgentInfo wrapped = agentInfo;
        // Applies only when the EF_CONTEXT property equals "script"; a null property or null agent
        // info skips wrapping and leaves the spooler untouched.
        if ((agentInfo != null) && "script".equals(service.getProperty("EF_CONTEXT"))) {
            wrapped = new AgentInfoWrapper(agentInfo);
            adjustScriptletSpooler(service.getSpooler());
        }
        return wrapped;
    }

    private void adjustScriptletSpooler(final Spooler spooler) {
        // A missing spooler or a negative ttl leaves it as is; otherwise the server-local flag is
        // set and persisted through the repository found by Utils.locate.
        if ((spooler != null) && (spooler.ttl() >= 0)) {
            spooler.forceServerLocal(true);
            Utils.locate(SpoolerRepository.class).update(spooler);
        }
    }

    private Agent getAgentFrom(final AgentInfo agentInfo,
                               final boolean forceLookup)
            throws Exception {
        final Agent agent = agentCreator.create(agentInfo,
                                                forceLookup);
        if (getLog().isDebugEnabled()) {
            getLog().debug(agent + " has been created");
        }
        return agent;
    }

    /**
     * An explicit EF_AGENT property takes precedence; otherwise the name is derived from the
     * service URI.
     */
    private String getAgentName(final Service service) {
        String name = service.getProperty("EF_AGENT");
        if (name == null) {
            name = Utils.uriToAgent( service.URI());
        }
        return name;
    }

    /**
     * Dispatches on the runtime type to the matching overload; any other object yields an empty
     * description.
     */
    private String getAgentLocationMessage(final Object object) {
        if (object instanceof Service) {
            return getAgentLocationMessage((Service)object);
        }
        if (object instanceof Spooler) {
            return getAgentLocationMessage((Spooler)object);
        }
        return "";
    }

    private String getAgentLocationMessage(final Spooler spooler) {
        return "EF Agent (" +
               Utils.expand(getAgentURL(spooler)) +
               ") for spooler (" + spooler.getURI() + ")";
    }

    private String getAgentURL(final Spooler spooler) {
        final AgentInfo agentInfo = spooler.getAgent();
        return (agentInfo != null ? agentInfo.getUrl() : "");
    }

    private String getAgentLocationMessage(final Service service) {
        return "EF Agent (" +
               Utils.expand(getAgentURL(service)) +
               ") for service (" + service.URI() + ")";
    }

    /**
     * Also removes the cached agent info from the service as a side effect; no info yields an
     * empty URL.
     */
    private String getAgentURL(final Service service) {
        final AgentInfo agentInfo = (AgentInfo)service.getAttribute("agent.info.key");
        service.removeAttribute("agent.info.key");
        return (agentInfo != null ? agentInfo.getUrl() : "");
    }

    private ServiceExecuteException handleRemoteException(final RemoteException re,
                                                          final Object object) {
        if (getLog().isErrorEnabled()) {
            getLog().error("RMI error during service submission",
                           re);
        }
        // ServerError is the RemoteException RMI raises when the remote side threw an Error. Only
        // that case gets the agent location and the URL hint.
        if (re instanceof ServerError) {
            String msg = "Remote Error contacting (" +
                         getAgentLocationMessage(object) +
                         ")";
            msg += "\n";
            msg += "Are you sure it's the correct URL?";
            return new ServiceExecuteException(msg);
        }
        else {
            return new ServiceExecuteException("RMI trouble contacting remote agent");
        }
    }

    private ServiceExecuteException handleAgentContactException(final Exception e,
                                                               final Object object) {
        if (getLog().isErrorEnabled()) {
            getLog().error("error contacting agent",
                           e);
        }
        return new ServiceExecuteException("Could not contact the targeted " +
                                           getAgentLocationMessage(object));
    }

    private ServiceExecuteException handleIOException(final IOException ioe) {
        if (getLog().isErrorEnabled()) {
            getLog().error("I/O error during service submission",
                           ioe);
        }
        return new ServiceExecuteException("I/O trouble contatcing remote agent");
    }

    /**
     * Looks the log up on every call, keyed by the runtime class, so subclasses log under their
     * own name.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    ////////
    private static class AgentInfoWrapper
            implements AgentInfo
    {
        private final AgentInfo agentInfo;

        private AgentInfoWrapper(final AgentInfo agentInfo) {
            this.agentInfo = agentInfo;
        }

        //////// PUBLIC INSTANCE METHODS
        @Override
        public String getName() {
            return agentInfo.getName();
        }

        @Override
        public String getAuthority() {
            return agentInfo.getAuthority();
        }

        @Override
        public String getUrl() {
            return agentInfo.getUrl();
        }

        /**
         * Always reports local regardless of the wrapped info; every other accessor delegates.
         */
        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public String getFile() {
            return agentInfo.getFile();
        }

        @Override
        public int hashCode() {
            return agentInfo.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            return agentInfo.equals(obj);
        }

        @Override
        public String toString() {
            // Prints isLocal=true to match the override rather than the wrapped value.
            return "AgentInfo[" + getUrl() + "/" + getName() + ", isLocal=true, authority=" + getAuthority() +"]";
        }
    }
}
