package com.raldanor.server.enterprise;

import com.raldanor.common.service.Spooler;
import com.hazelcast.cp.IAtomicLong;
import com.hazelcast.map.IMap;

import java.util.List;

/**
 * Interface defining methods to manage distributed Data Structures used by
 * spooler
 *
 */
public interface SpoolerDataStructureProvider extends DistributedDataStructureProvider {

	/**
	 * Gets the userId currently set with current Spooler with this EF instance
	 * as Portal
	 * 
	 * @return the distributed map
	 */
	IMap<String, List<String>> getSpoolerGuestsMap();


	/**
	 * Gets the distributed map storing the association between a
	 * spooler account and the Hazelcast member it is connected to
	 * 
	 * @return the distributed map
	 */
	IMap<String, Spooler> getSpoolerMap();

	/**
	 * Gets the distributed atomic counter used to store the timestamp
	 * representing the last execution of spooler reaper.
	 * 
	 * @return the atomic counter
	 */  
	IAtomicLong getReaperTimestamp();


	/**
	 * Gets the distributed atomic counter used to enable the first time
	 * initialization of Spooler Map
	 * 
	 * @return the atomic counter
	 */
	IAtomicLong getSpoolersInitFlag();

}
