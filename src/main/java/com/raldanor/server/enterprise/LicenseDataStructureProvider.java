package com.raldanor.server.enterprise;

import com.raldanor.common.license.SessionDetails;
import com.hazelcast.cp.IAtomicLong;
import com.hazelcast.cp.lock.FencedLock;
import com.hazelcast.map.IMap;

/**
 * Interface defining methods to manage distributed Data Structures used by
 * Enterprise licenses.
 */
public interface LicenseDataStructureProvider extends DistributedDataStructureProvider {

    /**
     * Returns the distributed map for Enterprise licenses session entries
     * 
     * @return the configured distributed map
     */
    IMap<String, SessionDetails> getSessionMap();
    
    /**
     * Returns the distributed atomic counter associated to the Enterprise
     * license identified thru the passed argument.
     * 
     * @param licenseId
     *            the identifier of the Enterprise license
     * 
     * @return the distributed atomic long requested
     */
    IAtomicLong getLicenseCounter(String licenseId);
    
    /**
     * Returns the distributed lock used to create and delete Enterprise licenses
     * session entries.
     * 
     * @return the distributed lock
     */
    FencedLock getLicenseLock();
    
}
