/*
 * Starts the standalone agent process. It configures utilities and logging, sets the RMI codebase
 * and hostname system properties, creates an exported agent through DefaultAgentCreator, and binds
 * it under AgentCreator.AGENT_NAME in an RMI registry on the configured port. start drives the
 * whole sequence. bind, createRegistry, init and getHostName all read the log field, so it must be
 * assigned before any of them runs. Each unrecoverable failure ends in exit, which stops the JVM
 * with status 1.
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.rmi.ssl.SslRMIClientSocketFactory;
import com.raldanor.common.rmi.ssl.SslRMIServerSocketFactory;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.FallbackFileSource;
import com.raldanor.common.utils.sources.SourceCreateException;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.util.Date;

public final class AgentServer {

    /**
     * Boolean property; when it parses as true, RMI call logging goes to standard output once the
     * agent is bound.
     */
    private static final String EF_VERBOSE = "ef.verbose";

    /**
     * Registry port property; init falls back to Registry.REGISTRY_PORT (1099) when it is unset.
     */
    private static final String AGENT_PORT = "ef.agent.port";

    private Log log;

    private int port;

    private AgentServer() {
        super();
    }

    /**
     * Returns false instead of throwing so that start can report the failure and exit. Any
     * exception lands here, including the name already being bound in an existing registry.
     */
    private boolean bind(final Remote remote) {
        try {
            final Registry registry = createRegistry();
            registry.bind(AgentCreator.AGENT_NAME, remote);

            if (log.isDebugEnabled()) {
                log.debug("name (" + AgentCreator.AGENT_NAME + ") == remote (" + remote + ")");
            }
            return true;
        } catch (final Exception e) {
            if (log.isErrorEnabled()) {
                log.error("unable to bind Remote Agent", e); //$NON-NLS-1$
            }
            return false;
        }
    }

    /**
     * Creates a registry on port, with SSL socket factories when EF_RMI_OVER_SSL is true. If the
     * port is already held, it connects to the registry running there instead.
     */
    private Registry createRegistry() throws RemoteException {
        Registry registry = null;
        try {
            if (AgentUtils.useSSL()) {
                registry = LocateRegistry.createRegistry(port, new SslRMIClientSocketFactory(),
                                                         new SslRMIServerSocketFactory(true));
            }
            else {
                registry = LocateRegistry.createRegistry(port);
            }
            if (log.isDebugEnabled()) {
                log.debug("RMI Registry created on port( " + port + ")");
            }
        }
        catch (final RemoteException re) {

            // A BindException detail, or no detail at all, means the port is taken, so the
            // existing registry is reused. Any other cause is fatal, and because exit does not
            // return, the null registry is never handed back.
            if (re.detail != null && !(re.detail instanceof BindException)) {
                if (log.isFatalErrorEnabled()) {
                    log.fatalError("problems creating RMI Registry", re); //$NON-NLS-1$
                }

                exit();
            }
            else {
                if (log.isInfoEnabled()) {
                    log.info("using existing RMI Registry on port (" + port + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // The client factory must match the existing registry's transport: SSL when
                // enabled, otherwise null for plain sockets.
                registry = LocateRegistry.getRegistry(getHostName(), port,
                                                      AgentUtils.useSSL() ? new SslRMIClientSocketFactory() : null);
            }
        }

        return registry;
    }

    /**
     * Sets java.rmi.server.hostname before the agent is exported in start, so its stub carries
     * this address. A null host is fatal.
     */
    private void init() {
        final String host = this.getHostName();
        if (host == null) {
            if (log.isFatalErrorEnabled()) {
                log.fatalError("unable to find this machine's host"); //$NON-NLS-1$
            }

            System.err.println("Unable to find this machine's host"); //$NON-NLS-1$

            exit();
        }
        else {
            System.setProperty("java.rmi.server.hostname", host); //$NON-NLS-1$
        }

        port = Utils.getIntProperty(AGENT_PORT, Registry.REGISTRY_PORT);
    }

    /**
     * Prefers an already configured java.rmi.server.hostname; otherwise it uses the local host's
     * textual IP address rather than a name. It returns null only when the local host cannot be
     * resolved.
     */
    private String getHostName() {
        String hostname = Utils.getProperty("java.rmi.server.hostname");
        if (hostname == null) {
            try {
                hostname = InetAddress.getLocalHost().getHostAddress();
                if (log.isDebugEnabled()) {
                    log.debug("found host (" + hostname + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            catch (final UnknownHostException uhe) {
                return null;
            }
        }

        return hostname;
    }

    /**
     * Builds java.rmi.server.codebase as a space-separated list of file URLs, one per jar under
     * ${EF_ROOT}/agent. With jars a.jar and b.jar it yields 'file:<root>/agent/a.jar
     * file:<root>/agent/b.jar'. A missing directory makes listFiles return null and stops the
     * process, while an empty directory gives an empty codebase.
     */
    private void fixCodebase() {
        final File[] libs = getAgentLibraryJars();
        if (libs != null) {
            final StringBuilder sb = new StringBuilder();
            final String prefix = Utils.expand("file:${EF_ROOT}/agent/");
            String toAppend = "";
            for (final File lib : libs) {
                sb.append(toAppend).append(prefix).append(lib.getName());
                // The separator is empty before the first entry, so the list has no leading space.
                toAppend = " ";
            }
            System.setProperty("java.rmi.server.codebase", sb.toString());
        }
        else {
            System.err.println("Unable to find agent.jar!");
            exit();
        }
    }

    private File[] getAgentLibraryJars() {
        final File libDir = new File(Utils.expand("${EF_ROOT}/agent"));
        return libDir.listFiles(f -> f.getPath().endsWith(".jar"));
    }

    private void setVerbosity() {
        if (Boolean.parseBoolean(Utils.getProperty(EF_VERBOSE))) {
            RemoteServer.setLog(System.out);
        }
    }

    /**
     * Reads log.agent.xconf from EF_CONF_ROOT/raldanor first, with EF_ROOT/conf as the fallback.
     * If building the source or configuring from it fails, it prints the cause and switches to
     * console logging so startup can continue.
     */
    private static RaldaNorLoggerManager createLoggerManager() {
        final File fallbackFile = new File(System.getProperty("EF_ROOT"), "conf/log.agent.xconf");
        final File primaryFile = new File(System.getProperty("EF_CONF_ROOT"), "raldanor/log.agent.xconf");
        try {
            return new DefaultRaldaNorLoggerManager(new FallbackFileSource(primaryFile, fallbackFile));
        }
        catch (final LogConfigureException | SourceCreateException lce) {
            lce.printStackTrace(System.err);
            System.err.println("Unable to configure Logging from 'log.agent.xconf', using console");
            return new ConsoleLoggerManager(2);
        }
    }
    
    /**
     * Order matters. Utilities are loaded first so property lookups resolve agent.conf, then
     * logging is set up, then codebase and hostname, and both of those must be in place before
     * creator.create() exports the agent.
     */
    private void start() {
        try {
            Utils.loadUtils(new AgentUtils());

            LogFactory.setRaldaNorLoggerManager(createLoggerManager());
            log = LogFactory.getLog(getClass());

            this.fixCodebase();
            this.init();
            Utils.checkJavaVersion(LogFactory.getLog("diagnostics"));

            if (log.isDebugEnabled()) {
                log.debug("codebase (" + System.getProperty("java.rmi.server.codebase", "") + ")");
            }

            try {
                System.out.println("######## RaldaNor(TM) Agent Server #########"); //$NON-NLS-1$

                System.out.println("## STARTED on " + new Date() + " ###"); //$NON-NLS-1$

                System.out.println("##############################################"); //$NON-NLS-1$
                System.out.println();

                final AgentCreator creator = new DefaultAgentCreator(new ServiceStrategyFactory());
                final Agent agent;
                // create() already exports the agent over RMI, so bind only has to register it; a
                // false result exits the process.
                if (!bind(agent = creator.create())) {
                    System.err.println("An error occurred while binding the agent " + AgentCreator.AGENT_NAME);
                    System.err.println("Please contact EF Portal Administrator, reporting the error");
                    exit();
                }
                System.out.println("Bound Agent (" + agent + ") correctly");
                LogFactory.getLog("diagnostics").info("EF Portal Agent STARTED (version: " + Version.VERSION + ")");
            }
            catch (final Exception e) {
                // Anything thrown while creating or binding the agent is fatal, including a
                // RemoteException from exporting it.
                if (log.isFatalErrorEnabled()) {
                    log.fatalError("an unexpected error has occurred starting Agent", e); //$NON-NLS-1$
                }
                e.printStackTrace(System.err);
                System.err.println("An unexpected error has occurred");
                System.err.println("Please contact EF Portal Administrator, reporting the error");
                exit();
            }

            // Verbose RMI logging is switched on only after a successful bind, because every
            // failure path above has already exited.
            setVerbosity();
        }
        finally {
            // Runs when start returns or throws, but not after exit, since System.exit does not
            // return normally.
            ContextUtils.clear();
        }
    }

    public static void main(final String[] args) {
        final AgentServer agentServer = new AgentServer();
        agentServer.start();
    }

    /**
     * Code after each exit call assumes control never comes back.
     */
    private void exit() {
        System.exit(1);
    }

}
