/*
 * Hands out agents. A single local agent built in the constructor serves null or local
 * descriptions, while remote agents are looked up in RMI registries and cached by URL. create()
 * builds the exported agent that the server binds. A failed remote lookup moves on to further URLs
 * of a composite description, and each URL is tried with SSL before plain RMI. The cache is read
 * and filled under the instance lock, and clear empties it.
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.rmi.ssl.SslRMIClientSocketFactory;
import com.raldanor.common.rmi.ssl.SslRMIServerSocketFactory;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.CompositeAgentInfo;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.ConnectIOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class DefaultAgentCreator implements AgentCreator {

    /**
     * Keyed by the expanded agent URL, after convertURL has trimmed its last path segment.
     */
    private final Map<String, Agent> remoteAgents = new HashMap<>();

    private final ServiceStrategyFactory serviceStrategyFactory;

    private final Agent localAgent;

    @Inject
    public DefaultAgentCreator(final ServiceStrategyFactory factory) {
        super();

        this.serviceStrategyFactory = factory;

        // This strategy is created once here and shared by every local call.
        final ServiceStrategy strategy = serviceStrategyFactory.create(AGENT_NAME);
        this.localAgent = new LocalAgentImpl(strategy);
    }

    @Override
    public final Agent create(final AgentInfo agentInfo, final boolean forceLookup) throws Exception {

        if (agentInfo == null || agentInfo.isLocal()) {

            if (this.getLog().isDebugEnabled()) {
                this.getLog().debug("returning LOCAL agent for (" + agentInfo + ")");
            }
            return this.localAgent;

        }
        else {
            if (this.getLog().isDebugEnabled()) {
                this.getLog().debug("returning REMOTE agent for (" + agentInfo + ")");
            }
            return this.getRemoteAgent(agentInfo, forceLookup);
        }
    }

    @Override
    public final Agent create() throws RemoteException {

        RMIClientSocketFactory rmiClientSocketFactory = null;
        RMIServerSocketFactory rmiServerSockeyFactory = null;

        if (AgentUtils.useSSL()) {
            getLog().info("Using RMI/SSL");
            rmiClientSocketFactory = new SslRMIClientSocketFactory();
            rmiServerSockeyFactory = new SslRMIServerSocketFactory(true);
        }
        else {
            getLog().info("NOT using RMI/SSL");
        }

        // ef.agent.bind.port picks the export port. The default 0 lets RMI choose any free port,
        // and a non-numeric value throws NumberFormatException.
        int port = Integer.parseInt(Utils.getProperty("ef.agent.bind.port", "0"));
        return new RemoteAgentImpl(serviceStrategyFactory.create(AGENT_NAME), port, rmiClientSocketFactory, rmiServerSockeyFactory);
    }

    @Override
    public final void clear() {
        this.remoteAgents.clear();
    }

    /**
     * Failover loop. For a CompositeAgentInfo, each failed URL moves on to getNextUrl, and the
     * latest exception is rethrown once the next URL equals the first converted one, ignoring
     * case. A plain AgentInfo rethrows its first failure.
     */
    private Agent getRemoteAgent(AgentInfo agentInfo, final boolean forceLookup) throws Exception {
        final String firstAgentUrl = this.convertURL(agentInfo.getUrl());

        String agentUrl = firstAgentUrl;

        while (true) {
            // Expansion runs on every pass, so URLs returned by getNextUrl also have their
            // variables resolved.
            agentUrl = Utils.expand(agentUrl);
            if (this.getLog().isDebugEnabled()) {
                this.getLog().debug("Target EF Agent URL (" + agentUrl + ")");
            }
            try {
                return this.getRemoteAgent(agentUrl, forceLookup);
            }
            catch (Exception exc) {
                if (!(agentInfo instanceof CompositeAgentInfo)) {
                    throw exc;
                }

                agentUrl = ((CompositeAgentInfo) agentInfo).getNextUrl();

                if (agentUrl.equalsIgnoreCase(firstAgentUrl)) {
                    throw exc;
                }
            }
        }
    }

    /**
     * Synchronized so concurrent callers work on one cache entry per URL. forceLookup skips
     * reading the cache, yet the fresh stub still replaces the cached one.
     */
    private synchronized Agent getRemoteAgent(final String agentUrl, final boolean forceLookup)
            throws NotBoundException, RemoteException, URISyntaxException {

        Agent agent = null;

        if (!forceLookup) {
            agent = this.remoteAgents.get(agentUrl);
        }

        if (agent == null) {
            agent = getAgentFromRegistry(agentUrl);
            this.remoteAgents.put(agentUrl, agent);
        }

        return agent;
    }

    /**
     * A URI without a port gives -1, which getRegistry treats as the default registry port.
     */
    private Agent getAgentFromRegistry(String agentUrl) throws URISyntaxException, RemoteException, NotBoundException {
        URI agentUri = new URI(agentUrl);
        String agentHost = agentUri.getHost();
        int agentPort = agentUri.getPort();
        Registry registry;

        Agent agent;

        try {
            // First try EF RMI over SSL
            registry = LocateRegistry.getRegistry(agentHost, agentPort, new SslRMIClientSocketFactory());
            agent = (Agent) registry.lookup(AgentCreator.AGENT_NAME);
            this.getLog().info(
                               String.format("EF Agent host (%s) port (%s) found in RMI registry using SSL connection",
                                             agentHost, agentPort));
        }
        catch (final RemoteException re) {

            // If not, and no SSL is set up on this side, then try with normal RMI
            if (re instanceof ConnectIOException && !AgentUtils.useSSL()) {
                registry = LocateRegistry.getRegistry(agentHost, agentPort);
                agent = (Agent) registry.lookup(AgentCreator.AGENT_NAME);
                this.getLog().info(String.format("EF Agent host (%s) port (%s) found in RMI registry", agentHost,
                                                 agentPort));
            }
            else {
                // Any other remote failure, or a ConnectIOException while SSL is required on this
                // side, propagates to the failover loop.
                throw re;
            }

        }
        return agent;

    }

    private String convertURL(final String url) {
        if (Utils.isVoid(url)) {
            return ""; //$NON-NLS-1$
        }
        else {
            int first = url.indexOf("/");
            int last = url.lastIndexOf("/");
            if (first != last - 1) {
                return url.substring(0, last);
            }
            else {
                return url;
            }
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
