/*
 * Contract for checking, creating and releasing a request's authentication against a named
 * authority. authenticate takes a user name and password with the servlet request and response,
 * and returns an AuthorizationService.
 */
package com.raldanor.common.authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * AuthenticationManager
 * 
 */

public interface AuthenticationManager {

	boolean isAuthenticated(HttpServletRequest request, String authority);

	AuthorizationService authenticate(String user, HttpServletRequest request,
			HttpServletResponse response, String password);

	void releaseAuthenticationFor(HttpServletRequest request, String authority);

}
