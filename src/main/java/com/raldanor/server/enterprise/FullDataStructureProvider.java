package com.raldanor.server.enterprise;

import java.io.FileNotFoundException;

/**
 *
 *
 * It's the "sum" of all the Data Structure Providers does exist in RaldaNor
 * to simplify the override of the LicenseService's Data Structure Service
 * Provider module through the "override" Guice mechanism.
 *
 */
public interface FullDataStructureProvider extends SpoolerDataStructureProvider,
    LicenseDataStructureProvider, AccountDataStructureProvider {
	
	/**
	 * Bootstrap the service
	 * 
	 * @throws FileNotFoundException 
	 * 				If a needed configuration file is not found
	 */
	public void init() throws FileNotFoundException;
	
	/**
	 * Shutdown of the service
	 */
	public void shutdown();
	
}
