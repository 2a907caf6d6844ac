package com.raldanor.common.service;

import java.io.Serializable;

/**
 * Serializable, so every implementation's fields must also be serializable.
 */
public interface AgentInfo extends Serializable {

	// =============================================================== //
	// PROPERTIES
	// =============================================================== //

	/**
	 * The friendly name of the agent
	 */
	String getName();

	/**
	 * The authority of the agent
	 */
	String getAuthority();

	/**
	 * Whether the agent is local or not
	 */
	boolean isLocal();
	
	/**
	 * The url of the agent
	 */
	String getUrl();
	
	/**
	 * The file associated with the agent
	 */
	String getFile();
}
