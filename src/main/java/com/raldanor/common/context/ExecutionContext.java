/*
 * Per-thread map of request-scoped values, with typed accessors for the user, plugin paths, DOM
 * path and document, servlet request and response, and response properties, all under prefixed
 * string keys. Typed setters ignore null, so a value already stored cannot be cleared through
 * them; only remove or clear drops it. Generic get, put and remove work on the same map for any
 * other key. The constructor is package-private, and ContextUtils creates one instance per thread.
 */
package com.raldanor.common.context;

import com.raldanor.common.User;
import com.raldanor.server.ResponseProperties;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 *
 *	ExecutionContext
 *
 */
public class ExecutionContext {

	private static final String PREFIX = "execution.context.";

	public static final String USER = PREFIX + "user";
	public static final String PLUGIN_PATH = PREFIX + "plugin.path";
	public static final String CALLING_PLUGIN_PATH = PREFIX + "calling.plugin.path";
	public static final String DOM_PATH = PREFIX + "dom.path";
	public static final String DOM = PREFIX + "dom";
	public static final String REQUEST = PREFIX + "request";
	public static final String RESPONSE = PREFIX + "response";
	public static final String IS_SCHEDULED_CONTEXT = PREFIX + "isScheduledContext";
	private static final Object RESPONSE_PROPERTIES = PREFIX + "responseProperties";

	/**
	 * An unsynchronized HashMap; ContextUtils keeps each instance to a single thread.
	 */
	private final Map<Object, Object> context;

	ExecutionContext() {
		super();
		this.context = new HashMap<Object, Object>();
		// isScheduledContext unboxes this entry, so it must be present. clear and
		// remove(IS_SCHEDULED_CONTEXT) both drop it.
		setScheduledContext(false);
	}

	// ///////////////////// user

	public void setUser(User user) {
		if (user != null) {
			context.put(USER, user);
		}
	}

	public User getUser() {
		return (User) context.get(USER);
	}

	// ///////////////////// pluginPath

	public void setPluginPath(String pluginPath) {
		if (pluginPath != null) {
			context.put(PLUGIN_PATH, pluginPath);
		}
	}

	public String getPluginPath() {
		return (String) context.get(PLUGIN_PATH);
	}

	// ///////////////////// callingPluginPath

	public void setCallingPluginPath(String pluginPath) {
		if (pluginPath != null) {
			context.put(CALLING_PLUGIN_PATH, pluginPath);
		}
	}

	public String getCallingPluginPath() {
		return (String) context.get(CALLING_PLUGIN_PATH);
	}

	// /////////////////////// domPath

	public void setDomPath(String domPath) {
		if (domPath != null) {
			context.put(DOM_PATH, domPath);
		}
	}

	public String getDomPath() {
		return (String) context.get(DOM_PATH);
	}

	// /////////////////////// dom

	public void setDom(Document dom) {
		if (dom != null) {
			context.put(DOM, dom);
		}
	}

	public Document getDom() {
		return (Document) context.get(DOM);
	}

	// /////////////////////// request

	public void setRequest(HttpServletRequest request) {
		if (request != null) {
			context.put(REQUEST, request);
		}
	}

	public HttpServletRequest getRequest() {
		return (HttpServletRequest) context.get(REQUEST);
	}

	// /////////////////////// response

	public void setResponse(HttpServletResponse response) {
		if (response != null) {
			context.put(RESPONSE, response);
		}
	}

	public HttpServletResponse getResponse() {
		return (HttpServletResponse) context.get(RESPONSE);
	}

	// /////////////////////// responseProperties

	public void setResponseProperties(ResponseProperties props) {
		if (props != null) {
			context.put(RESPONSE_PROPERTIES, props);
		}
	}

	public ResponseProperties getResponseProperties() {
		return (ResponseProperties) context.get(RESPONSE_PROPERTIES);
	}

	// /////////////////// others

	void clear() {

		// Removes every key, the scheduled flag included.
		context.clear();
	}

	public Object get(Object key) {
		return context.get(key);
	}

	/**
	 * Accepts null and can overwrite the typed keys without their null checks; for example, a
	 * String stored under USER makes getUser throw ClassCastException.
	 */
	public void put(Object key, Object value) {
		context.put(key, value);
	}

	public void remove(Object key) {
		context.remove(key);
	}

	public boolean isEmpty() {
		// A fresh context is never empty, because the constructor stores the scheduled flag; this
		// is true only after clear or removals.
		return context.isEmpty();
	}

	public boolean isScheduledContext() {
		// The cast unboxes the stored Boolean.
		return (boolean) context.get(IS_SCHEDULED_CONTEXT);
	}

	public void setScheduledContext(boolean isScheduledContext) {
		context.put(IS_SCHEDULED_CONTEXT, isScheduledContext);
	}
	
	public String toString() {
		// Prints the class name with the map contents, such as "ExecutionContext[{...}]".
		return String.format("%s[%s]", this.getClass().getSimpleName(), this.context );
	}
}
