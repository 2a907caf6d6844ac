package com.raldanor.server.authorization.os;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.AbstractAuthority;

/**
 * The Class FlexibleAuthority.
 */
public class FlexibleAuthority extends AbstractAuthority {

	/** The authority name. */
	private String authorityName = "";

	/**
	 * Creates a new FlexibleAuthority instance.
	 *
	 * @param log          the log
	 * @param store        the service definition store
	 * @param executor     a service executor
	 * @param authorityName the authority name
	 */
	public FlexibleAuthority(Log log, ServiceDefinitionStore store, ServiceExecutor executor, String authorityName) {
		super(log, store, executor);
		// Construction fails on a void name, so createAuthorizationService never passes an empty
		// name to the service.
		if (Utils.isVoid(authorityName)) {
			throw new IllegalArgumentException("Empty authority name");
		}
		this.authorityName = authorityName;
	}

	/**
	 * Creates the authorization service.
	 *
	 * @return the authorization service
	 */
	@Override
	protected AuthorizationService createAuthorizationService() {
		// Each call builds a new service with the name checked in the constructor.
		return new FlexibleOperatingSystemAuthorizationService(authorityName);
	}
}
