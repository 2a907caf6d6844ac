/*
 * Runs a create-notification service through the scriptlet environment and returns its output as
 * JSON. executeCreateNotification checks the parameters, looks up the service URI in a system
 * definition file under EF_ROOT, and copies the parameters into a builder. It then hands the
 * builder to execute, which runs the service, reads the ef:output text and parses it. Each
 * getInstance call builds a new wrapper around the given environment.
 */
package com.ef.notifications.service;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.w3c.dom.Element;

public class NotificationService {

	private final static ObjectMapper JSON_MAPPER = new ObjectMapper();

	public static NotificationService getInstance(final ScriptletEnvironment scriptletEnvironment) {
		return new NotificationService(scriptletEnvironment);
	}

	private final ScriptletEnvironment raldanor;

	private NotificationService(final ScriptletEnvironment raldanor) {
		this.raldanor = raldanor;
	}

	public JsonNode executeCreateNotification(final NotificationServiceParameters parameters) throws NotificationServiceException {
		if (parameters == null) {
			throw new NotificationServiceException("Service parameters cannot be null");
		}
		final ServiceDetails service = getCreateNotificationService();
		// When the lookup returns null, an empty URI is passed on instead of failing here.
		final String serviceUri = (service != null)? service.getUri() : "";
		final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap().putAll(parameters.toMap());
		return execute(builder, serviceUri);
	}

	private JsonNode execute(final ServiceParametersBuilder builder, final String serviceUri) throws NotificationServiceException {
		// execute service
		builder.execute(raldanor, serviceUri);
		// A service error becomes a NotificationServiceException carrying the URI and the
		// builder's error text.
		if (builder.hasError()) {
			throw new NotificationServiceException(String.format("Error executing service %s: %s", serviceUri, builder.getEFError()));
		}
		// get results
		final Element result = XMLUtils.getFirstElementByTagName(builder.getOutput().getOwnerDocument(), "ef:output");
		if (result == null) {
			throw new NotificationServiceException(String.format("Cannot find ef:output tag in output from service %s.", serviceUri));
		}
		final String json = result.getTextContent();
		// Void output yields an empty JSON object instead of an error.
		if (EfUtils.isVoid(json)) {
			return JSON_MAPPER.createObjectNode();
		} else {
			try {
				return JSON_MAPPER.readTree(json);
			} catch (final JsonProcessingException e) {
				return JSON_MAPPER.createObjectNode();
			}
		}
	}

	private ServiceDetails getCreateNotificationService() {
		// The definition path comes from the EF_ROOT property, and the XPath selects its create
		// entry.
		final String sdf = raldanor.getEnvironment().getProperty("EF_ROOT") + "/plugins/notifications/lib/xml/notification.system.xml";
		return raldanor.getService(sdf, "//notification.system/create");
	}

}
