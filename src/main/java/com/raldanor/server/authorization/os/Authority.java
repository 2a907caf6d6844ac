package com.raldanor.server.authorization.os;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.AbstractAuthority;

/**
 * Authority backed by OperatingSystemAuthorizationService under the fixed name "os", so it always
 * offers the built-in username and password form.
 */
public class Authority extends AbstractAuthority {

	/**
	 * Creates an Authority instance.
	 * 
	 * @param log
	 *            the log
	 * @param store
	 *            the service definition store
	 * @param executor
	 *            a service executor
	 */
	public Authority(Log log, ServiceDefinitionStore store,
			ServiceExecutor executor) {
		super(log, store, executor);
	}

	@Override
	protected AuthorizationService createAuthorizationService() {
		return new OperatingSystemAuthorizationService(
				"os");
	}
}
