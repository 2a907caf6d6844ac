/*
 * Contract for authorizing a request through a named validation service and reporting the
 * request's user name.
 */
package com.raldanor.common.authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * Authority
 * 
 */
public interface Authority {

	AuthorizationService authorize(String validationService,
			HttpServletRequest request, HttpServletResponse response);

	String getUsername(HttpServletRequest request);
}
