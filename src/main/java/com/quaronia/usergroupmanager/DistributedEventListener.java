/*
 * Forwards user group events raised on this server to every other cluster member, where each one
 * is pushed onto the event bus for its namespace. handleEvent wraps a plain event in a
 * serializable forwarder, and the provider runs that forwarder on the other members with a
 * 10-second limit. Events already of the distributed type are only logged.
 */
package com.quaronia.usergroupmanager;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A <code>UserGroupEventListener</code> implementation that forwards
 * received <code>UserGroupEvents</code> to other cluster servers
 */
public class DistributedEventListener implements UserGroupEventListener {
    
    /** Provides the cluster members and the remote execution */
    private final DistributedDataStructureProvider dprovider;
    
    /**
     * Only available constructor.
     * 
     * @param dprovider a DistributedDataStructureProvider implementation
     */
    public DistributedEventListener(DistributedDataStructureProvider dprovider) {
        this.dprovider = dprovider;
    }
    
    /** @return the other accessible servers */
    private Set<String> otherServers() {
        Set<String> availableRemoteServers = dprovider.getMembers();
        // Drops the local member so that the event is not run again on the server that raised it.
        availableRemoteServers.remove(dprovider.getLocalMember());
        return availableRemoteServers;
    }
    
    /** @return the Log */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /*
     * @see com.quaronia.usergroupmanager.UserGroupEventListener#handleEvent
     */
    @Override
    public void handleEvent(final UserGroupEvent event) {
        // Forwarded events arrive as DistributedUserGroupEvent, so this check keeps them from
        // being sent on a second time.
        if (! (event instanceof DistributedUserGroupEvent)) { 
            try {
                Set<String> otherServers = otherServers();
                // In a single-member cluster the set is empty and no remote execution is started.
                if (otherServers.size() > 0) {
                    getLog().debug("Forwarding event (" + event + ") to remote servers (" + otherServers + ")");
                    dprovider.execute(new DistributedEventForwarder(event), otherServers, 10L, TimeUnit.SECONDS);
                }
            } catch (TimeoutException | InterruptedException | ExecutionException exc) {
                // Timeouts, interrupts and remote failures are only logged, so the caller carries
                // on. Other runtime exceptions still propagate.
                getLog().error("Error propagating event (" + event + ")", exc);
            }
        }
        else {
            getLog().debug("Received distributed event (" + event + ")");
        }
    }
    
    /**
     * A callable pushing the event to the event bus of the server it runs on
     */
    static class DistributedEventForwarder implements Callable<Void>, Serializable {
        private static final long serialVersionUID = 1L;
        final DistributedUserGroupEvent event;

        public DistributedEventForwarder(UserGroupEvent event) {
            // The event is copied into the distributed type when the forwarder is built, so the
            // receiving server sees it as already forwarded.
            this.event = new DistributedUserGroupEvent(event);
        }
    
        @Override
        public Void call() throws Exception {
            // Runs on the receiving server and looks up that server's bus by the event's
            // namespace.
            UserGroupManagerFactory.getEventBus(event.getNamespace()).pushEvent(event);
            return null;
        }
    }
}
