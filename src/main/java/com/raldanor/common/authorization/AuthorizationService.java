/*
 * Service extension for authorization. init takes a name and request, execute returns an
 * AuthorizationService, and the other methods report whether authorization succeeded, whether it
 * is local, which user ran it, its name and a DOM document. The constants are underscore-prefixed
 * key names.
 */
package com.raldanor.common.authorization;

import com.raldanor.common.service.Service;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * 
 * AuthorizationService
 * 
 *
 */
public interface AuthorizationService extends Service {

	static final String DOMAIN = "_domain";
	static final String FILE = "_file";
	static final String PASSWORD = "_password";
	static final String USERNAME = "_username";
	static final String LOGIN_COOKIE = "_login_cookie";

	boolean isAuthorized();

	void init(String name, HttpServletRequest request);

	boolean isLocal();

	String userRunningAuthorization();

	AuthorizationService execute();

	Document getDocument();

	String name();

}
