package com.raldanor.server.enterprise;

import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.collect.EvictingQueue;
import com.hazelcast.cluster.Cluster;
import com.hazelcast.cluster.Member;
import com.hazelcast.config.Config;
import com.hazelcast.config.FileSystemXmlConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.cp.IAtomicLong;
import com.hazelcast.cp.lock.FencedLock;
import com.hazelcast.map.IMap;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

/**
 * Data structures provider based on Hazelcast engine.
 *
 */
public class HazelcastDataStructuresProvider implements FullDataStructureProvider {

	/** System property name pointing to Hazelcast configuration file location */
	public static final String HAZELCAST_CONFIG_SYSPROP = "hazelcast.config";

	/** File name of the configuration file used to bootstrap EF Hazelcast cluster */
    static final String HAZEL_CONF_FILE = "hazelcast.xml";
	
	/** Name of RaldaNor Hazelcast cluster */
    static final String EF_CLUSTER_NAME = "RaldaNorCluster";

	/**
	 * Configuration parameter: the server list (ip addresses with optional port)
	 * the portal should connect to, configured as a list of comma separated
	 * values.
	 */
    static final String PARAM_HOSTS = "ef.enterprise.servers";

	static final int DEFAULT_PORT = 7800;

    static final String DEFAULT_EXECUTOR_SERVICE = "ExecutorService";
	
    /**
     * Distributed map storing the session of anonymous users connected to EF Portal.
     */
    static final String SPOOLER_GUESTS_MAP_NAME = "spooler.guests.map";

    /**
     * Distributed map storing the association between a Spooler account and the
     * Hazelcast member it is connected to.
     */
    static final String SPOOLER_MAP_NAME = "spooler.map";
    
	/**
	 * Distributed atomic long holding the timestamp of last spooler reaper
	 * execution.
	 */
	static final String SPOOLER_REAPER_TIMESTAMP_NAME = "spooler.reaper.timestamp";

	/**
	 * Distributed atomic long storing a flag to determine if the initialization
	 * of spoolers has to be performed.
	 */
	static final String SPOOLERS_INIT_FLAG_NAME = "spoolers.init.atomicnumber";

	/**
	 * Name prefix for distributed atomic long instances used to store count of
	 * usage for Enterprise licenses: the name will be suffixed with
	 * the internal license ID, to support an atomic value per existing license. 
	 */
	static final String LICENSE_COUNTER_PREFIX = "license.counter." ;

	/**
	 * Name of the distributed map storing the information about each RaldaNor
	 * cluster member license session (one entry map for each member).
	 */
	static final String LICENSE_SESSION_MAP = "license.session.map";

	/**
	 * Key name for the distributed lock used for licenses session entries
	 * allocation/deallocation.
	 */
	static final String LICENSE_LOCK = "license.lock";

	/**
	 * Distributed map storing the number of failed logins for each IP address
	 * that performed at least one failed login. The map stores a time-ordered
	 * {@link EvictingQueue} of the {@link Long} (represented as unix time) of
	 * the failed logins for each IP address.
	 */
	static final String FAILED_LOGINS_MAP = "failed.logins.map";

	private final HazelcastInstance hazelInstance;

	static int instances = 0;



    /**
     * Implementation of the service with a config license-based.
     *
     * @throws FileNotFoundException
     * 				If the configuration file doesn't exist
     */
	public HazelcastDataStructuresProvider() throws FileNotFoundException {
        // The cluster mode follows the license: an enterprise license joins the configured server
        // list, otherwise a lone loopback member starts.
        this(LicenseUtil.isEnterprise());
    }



	/**
     * Service implementation used for testing purpose.
     *
     * @param multiServer
     * 					If true, starts a Hazelcast instance over a cluster of EF instances.
     * @throws FileNotFoundException
     * 				Exception thrown if the configuration file is not found.
     */
    public HazelcastDataStructuresProvider(final boolean multiServer) throws FileNotFoundException {
    	// Do not stop startup on Hazelcast XXE protection failures
    	System.setProperty("hazelcast.ignoreXxeProtectionFailures", "true");
		// These are JVM-wide system properties. They are set before the config is parsed and the
		// instance is created, and they affect every Hazelcast instance in the process.
		System.setProperty("hazelcast.logging.type", "slf4j");

		// A missing file throws FileNotFoundException, which leaves the constructor and no
		// instance is started.
		Config config = new FileSystemXmlConfig(getConfigPath());

    	//Setting the configuration
    	config = setupConfiguration(config, multiServer);

    	//Startup Hazelcast instance
    	getLog().info("Hazelcast startup begin");
    	// Each construction starts a new member. shutdown() is the only place this one is stopped.
    	hazelInstance = Hazelcast.newHazelcastInstance(config);
		setupCluster(hazelInstance.getCluster());
    	getLog().info("Hazelcast completed the startup");
    }

    /**
	 * Gets the full pathname of the configuration file considered for the
	 * server cache: it can be an absolute path provided by system property.
	 *
	 * @return the full pathname of the configuration file
	 */
	private String getConfigPath() {
		// try to retrieve the configuration file path from system property
	    String configPath = System.getProperty(HAZELCAST_CONFIG_SYSPROP);
		
		// when missing, rely on standard location (relative to EF root)
		if((configPath == null) || (configPath.trim().length() == 0)) {
			// An unset or blank property falls back to hazelcast.xml under the configuration
			// directory.
			configPath = Utils.getConfFile(HAZEL_CONF_FILE).getAbsolutePath();
		}
		
		return configPath;
	}

	@Override
	public void init() {}

	@Override
	public void shutdown() {
		// After this, every structure handed out by this provider belongs to a stopped instance.
		this.hazelInstance.getLifecycleService().shutdown();
	}

    /**
     * Creating the Hazelcast configuration depending if the service is using a
     * multi or single server.
     *
     * @param multiServer
     * 					If true, then multi server.
     * @return Config
     * 				The configuration.
     */
	protected final Config setupConfiguration(final Config config, final boolean multiServer) {
		if(multiServer) {
			return setupConfigurationMulti(config);
		}
		return setupConfigurationSingle(config);
	}
	
	protected Config setupConfigurationMulti(final Config config) {
		//Retrieve the list of strings containing the host name and/or port number
		final List<String> endpoints = getEndpoints(Utils.getProperty(PARAM_HOSTS));
		// The first endpoint whose host part is a local IP is used. If none matches, the empty
		// endpoint gives no interface restriction and DEFAULT_PORT.
		final String localEndpoint = getLocalEndpoint(endpoints);
		// Bind only on the interface that match the set on server.conf
		final String bindAddress = getAddress(localEndpoint);
		final int port = getPort(localEndpoint);
		getLog().info("Bind to local address (" + bindAddress + "), port (" + port + ")");
		final NetworkConfig network = config.getNetworkConfig();
		if (!Utils.isVoid(bindAddress)) {
		    // The interfaces are cleared first, so the member binds only to this address and not
		    // to any listed in the XML file.
		    network.getInterfaces().clear().addInterface(bindAddress).setEnabled(true);
		}
		// Auto-increment is off, so the member listens exactly on the port the other members have
		// in their lists.
		network.setPort(port);
		// disable port auto-increment
		network.setPortAutoIncrement(false);


		final JoinConfig join = network.getJoin();
		// Every endpoint, the local one included, is a TCP/IP member, so all servers share the
		// same list.
		for (final String address : endpoints) {
		    if (!Utils.isVoid(address)) {
		        join.getTcpIpConfig().addMember(address);
		    }
		}
		// enable IP-based hosts discovery
		join.getTcpIpConfig().setEnabled(true);

		// This must follow the member loop, because the backup count is derived from how many
		// members were added.
		setBackupCounts(config);

		return config;
	}


	private int getPort(final String endpoint) {
	    int port = DEFAULT_PORT;
	    if (endpoint != null) {
	        final String[] ipPort = endpoint.split(":");
	        port = ipPort.length > 1 ? Integer.parseInt(ipPort[1]) : DEFAULT_PORT;
	    }
	    return port;
	}


	private String getAddress(final String endpoint) {
	    if (endpoint != null) {
	        return endpoint.split(":")[0].trim();
	    }
	    return "";
	}


	private String getLocalEndpoint(final List<String> endpoints) {
	    for (final String endpoint : endpoints) {
	        // Only the host part is compared, so the port never affects which endpoint counts as
	        // local.
	        final String address = endpoint.split(":")[0];
	        if (Utils.isLocalIp(address)) {
	            return endpoint;
	        }
	    }
	    return "";
	}


	private List<String> getEndpoints(final String hostsProperty) {
	    final List<String> endpoints = new ArrayList<>();
	    // For example "a:1, ,b " gives ["a:1", "b"]: entries are trimmed and blank ones dropped.
	    for (String address : hostsProperty.split(",")) {
	        address = address.trim();
	        if (!Utils.isVoid(address)) {
	            endpoints.add(address);
	        }
	    }
	    return endpoints;
	}

	protected Config setupConfigurationSingle(final Config config) {
		//The IP of the interface to bind
		final String bindAddress = "127.0.0.1";
		final NetworkConfig network = config.getNetworkConfig();
		// Single mode binds to loopback only, lists itself as the only member and leaves backup
		// counts as in the XML file.
		network.getInterfaces().clear().addInterface(bindAddress).setEnabled(true);

		final JoinConfig join = network.getJoin();
		join.getTcpIpConfig().addMember(bindAddress);

		return config;
	}

	private void setBackupCounts(final Config config) {
	    final int numMembers = config.getNetworkConfig().getJoin().getTcpIpConfig()
	        .getMembers().size();
	    if (numMembers == 0) {
	        getLog().error("There are no members configured into the EF Portal "
	            + "cluster. Please check parameter (" + PARAM_HOSTS + ") into "
	            + "$EF_ROOT/server.conf");
	    }
        // With members - 1 backups every member holds a copy: 3 servers give 2 backups, and 0 or 1
        // members give 0.
        final int backupCount = numMembers > 0 ? numMembers - 1 : 0 ;
	    // The read-backup value is only logged here and is never changed.
	    final boolean readBackupEnable = config.getMapConfig(SPOOLER_GUESTS_MAP_NAME).isReadBackupData()
	            && config.getMapConfig(SPOOLER_MAP_NAME).isReadBackupData()
	            && config.getMapConfig(LICENSE_SESSION_MAP).isReadBackupData()
	            && config.getMapConfig(FAILED_LOGINS_MAP).isReadBackupData();

	    getLog().info("Setting backup count to (" + backupCount
	            + "), is read-backup enabled (" + readBackupEnable + ")");

        // Only these four maps get the derived count; every other map keeps the count from the XML
        // file.
        config.getMapConfig(SPOOLER_MAP_NAME).setBackupCount(backupCount);
        config.getMapConfig(SPOOLER_GUESTS_MAP_NAME).setBackupCount(backupCount);
        config.getMapConfig(LICENSE_SESSION_MAP).setBackupCount(backupCount);
        config.getMapConfig(FAILED_LOGINS_MAP).setBackupCount(backupCount);
    }

	/**
	 * Operations performed when the cluster has been configured.
	 *
	 * @param cluster
	 * 			Object performing the nodes cluster management.
	 * @return The Cluster.
	 */
	private Cluster setupCluster(final Cluster cluster) {
		return cluster;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public IMap<String, List<String>> getSpoolerGuestsMap() {
		return hazelInstance.getMap(SPOOLER_GUESTS_MAP_NAME);
	}

	@SuppressWarnings("javadoc")
	@Override
	public IMap<String, Spooler> getSpoolerMap() {
		return hazelInstance.getMap(SPOOLER_MAP_NAME);
	}

	@SuppressWarnings("javadoc")
	@Override
	public IAtomicLong getReaperTimestamp() {
		return hazelInstance.getCPSubsystem().getAtomicLong(SPOOLER_REAPER_TIMESTAMP_NAME);
	}

	@SuppressWarnings("javadoc")
	@Override
	public IAtomicLong getSpoolersInitFlag() {
		return hazelInstance.getCPSubsystem().getAtomicLong(SPOOLERS_INIT_FLAG_NAME);
	}


	private Log getLog() {
        return LogFactory.getLog(getClass());
    }

	@Override
	public IMap<String, SessionDetails> getSessionMap() {
		return hazelInstance.getMap(LICENSE_SESSION_MAP);
	}


	@Override
	public IAtomicLong getLicenseCounter(final String licenseId) {
		// Each license ID gets its own CP counter, named by the prefix plus the ID.
		return hazelInstance.getCPSubsystem().getAtomicLong(
			LICENSE_COUNTER_PREFIX + licenseId);
	}


	@Override
	public FencedLock getLicenseLock() {
		return hazelInstance.getCPSubsystem().getLock(LICENSE_LOCK);
	}

    @Override
    public IMap<String, EvictingQueue<Long>> getFailedLogins() {
        return hazelInstance.getMap(FAILED_LOGINS_MAP);
    }
    
	@Override
	public <T> Map<String, T> execute(final Callable<T> callable, final long timeout, 
			final TimeUnit timeUnit) throws TimeoutException, InterruptedException, ExecutionException {
		return executeOnMembers(callable, hazelInstance.getCluster().getMembers(), timeout, timeUnit);
	}

	@Override
	public <T> Map<String, T> execute(final Callable<T> callable,
			final Set<String> memberAddresses, final long timeout, final TimeUnit timeUnit) 
					throws InterruptedException, ExecutionException, TimeoutException {
		return executeOnMembers(callable, getMembers(memberAddresses), timeout, timeUnit);
	}


	private Set<Member> getMembers(final Set<String> memberAddresses) {
		Set<Member> members = new HashSet<>();
		for(Member member : hazelInstance.getCluster().getMembers()) {
			// Members match on host string only, ignoring the port. Addresses that match no member
			// are skipped without notice.
			if(memberAddresses.contains(member.getSocketAddress().getHostString())) {
				members.add(member);
			}
		}
		return members;
	}


	private <T> Map<String, T> executeOnMembers(final Callable<T> callable,
			final Set<Member> memberSet, final long timeout, final TimeUnit timeUnit) 
					throws InterruptedException, ExecutionException, TimeoutException
	{
		Map<Member, Future<T>> futuresMap = hazelInstance.
			getExecutorService(DEFAULT_EXECUTOR_SERVICE).submitToMembers(callable, memberSet);
		Map<String, T> resultsMap = new HashMap<>();
		for(Map.Entry<Member, Future<T>> entry : futuresMap.entrySet()) {
			// The timeout applies to each get separately, so the total wait can exceed it. The
			// first failure or timeout throws, and all results already collected are dropped.
			T result = entry.getValue().get(timeout, timeUnit);
			// Results are keyed by host string. Two members on one host share a key, and the later
			// entry replaces the earlier.
			resultsMap.put(entry.getKey().getSocketAddress().getHostString(),
			    result);
		}
		return resultsMap;
	}


	@Override
	public String getLocalMember() {
		return hazelInstance.getCluster().getLocalMember().getSocketAddress().getHostString();
	}


	@Override
	public Set<String> getMembers() {
		Set<String> members = new HashSet<>();
		for(Member m : hazelInstance.getCluster().getMembers()) {
			members.add(m.getSocketAddress().getHostString());
		}
		return members;
	}

	@Override
	public Lock getLock(final String lockName) {
		// A CP lock with the same name is the same lock on every member.
		return hazelInstance.getCPSubsystem().getLock(lockName);
	}


}
