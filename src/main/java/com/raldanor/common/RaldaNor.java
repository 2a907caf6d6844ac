/*
 * Abstract base for extensions. Subclasses supply a version string and two abstract request
 * handlers that each return a DOM Node. initComponents and destroy are empty hooks they may
 * override. getLog hands back a logger keyed on the runtime subclass rather than this base class.
 */
package com.raldanor.common;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * Base class for EF-extensions
 * 
 *
 */

public abstract class RaldaNor {

	protected RaldaNor() {

		super();
	}

	/**
	 * Callback used to initialize components and other local fields
	 * 
	 */

	public void initComponents() {
	}

	public void destroy() {
	}

	public abstract String getVersion();

	public abstract Node process(String serviceName,
			HttpServletRequest request, HttpServletResponse response,
			boolean saveServiceStatus);

	public abstract Node execute(String serviceName, HttpServletRequest request);

	protected Log getLog() {

		return LogFactory.getLog(getClass());
	}
}
