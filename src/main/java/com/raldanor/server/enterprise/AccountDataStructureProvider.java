package com.raldanor.server.enterprise;

import com.google.common.collect.EvictingQueue;
import com.hazelcast.map.IMap;

/**
 * Data structure provider for account data. Currently only failed logins are
 * stored.
 *
 */
public interface AccountDataStructureProvider {

    /**
     * Returns the failed logins distributed queue. It maps IP addresses (as
     * String) to a time-ordered queue (represented as a {@link EvictingQueue}
     * of the long value) of failed logins represented as their timestamp.
     *
     * @return the map
     */
    IMap<String, EvictingQueue<Long>> getFailedLogins();

}
