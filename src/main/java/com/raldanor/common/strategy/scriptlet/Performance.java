/*
 * Gathers server performance data for the local server and for the other cluster members. Local
 * data is built directly, while remote servers are asked through the distributed provider to run a
 * serializable task on their side that returns their own local data. Configured remote addresses
 * that send no data are still listed, each as an error entry, so a server that is down or slow
 * shows up rather than vanishing from the result.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

public class Performance {

    private final DistributedDataStructureProvider dataStructureProvider;

    @Inject
    public Performance(DistributedDataStructureProvider dataStructureProvider) {
        this.dataStructureProvider = dataStructureProvider;
    }

    /**
     * Removes the local member so the task is sent only to other servers; the removal acts on the
     * set the provider returns.
     */
    private Set<String> availableServers() {
        Set<String> availableRemoteServers = dataStructureProvider.getMembers();
        availableRemoteServers.remove(dataStructureProvider.getLocalMember());
        return availableRemoteServers;
    }

    private Set<String> configuredServers() {
        // Copies the configured addresses so that removing the local and the answering servers
        // never alters the list held by Utils.
        Set<String> remoteServers = new HashSet<>(Utils.getServersAddresses());
        remoteServers.remove(Utils.getLocalServerAddress());
        return remoteServers;
    }

    public ServerInfo getLocalServer() {
        return ServerInfo.newLocalServer();
    }

    public List<ServerInfo> getRemoteServers() {
        Set<String> configuredRemoteServers = configuredServers();
        Set<String> availableRemoteServers = availableServers();

        List<ServerInfo> remoteServerInfo = new ArrayList<>();

        //Get performance data from remote servers
        int timeoutSeconds = Integer.parseInt(Utils.getProperty("ef.distributed.execute.timeout", "10"));
        try {
            // Waits up to the configured timeout, ten seconds by default; only the collected
            // values are used, and the keys are ignored.
            Collection<ServerInfo> data = dataStructureProvider.execute(new ServerInfoTask(),
                                                                        availableRemoteServers,
                                                                        timeoutSeconds,
                                                                        TimeUnit.SECONDS).values();
            // A returned host that does not exactly equal a configured address leaves that address
            // in the set, so the server is listed once with data and again as an error entry.
            for (ServerInfo serverManagementInfo : data) {
                remoteServerInfo.add(serverManagementInfo);
                //Server is alive
                configuredRemoteServers.remove(serverManagementInfo.getHost());
            }
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            // On timeout, interrupt or failure no remote data is kept, so every configured remote
            // server is then reported as an error entry.
            getLog().warn("Unable to retrieve remote server performance data", e);
        }
        //Add down servers
        for (String downServer : configuredRemoteServers) {
            remoteServerInfo.add(ServerInfo.newErrorServer(downServer));
        }
        return remoteServerInfo;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }


    /**
     * Serializable so the provider can ship it to each remote member, where call builds that
     * member's own local server data.
     */
    private static class ServerInfoTask implements Callable<ServerInfo>, Serializable {
        @Override
        public ServerInfo call() throws Exception {
            return ServerInfo.newLocalServer();
        }
    }
}
