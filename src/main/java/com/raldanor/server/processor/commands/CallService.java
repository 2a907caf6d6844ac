/*
 * Executes or schedules the service described by each call-service element, and replaces the
 * element with the outcome. For each element a CallServiceInfo is built from the element and the
 * current user. With no triggers, the service runs at once through a ServiceCaller and its result
 * children take the element's place. Otherwise the service is handed to the ServiceScheduler once
 * per trigger, and the element becomes a comment naming the triggers. The four listed exception
 * types turn the element into an error node; any other exception propagates out of execute.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.service.ErrorService;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.scheduler.InvalidTriggerExcepion;
import com.raldanor.scheduler.ServiceScheduleException;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.Trigger;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.services.CallServiceInfo;
import com.raldanor.server.services.CallServiceInfoException;
import com.raldanor.server.services.ServiceNotFoundException;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This command handles &lt;ef:call-service&gt; tags: without triggers the
 * service is executed and the tag is replaced by its result, otherwise the
 * service is scheduled with each of the given triggers.
 */
public class CallService extends AbstractCommand {

	private static final String EF_CALL_SERVICE = "ef:call-service";

	@Override
	public Document execute(Document serviceResult,
			Map<String, Object> environment) {

		for (Element element : getTags(serviceResult, EF_CALL_SERVICE)) {
			User user = getUser(environment);

			String serviceUri = null;
			try {
				// create a Call Service object
				CallServiceInfo callService = new CallServiceInfo(element, user);
				final String serviceSdf = callService.getServiceSdf();
				serviceUri = callService.getServiceUri();
				Map<String, String[]> params = callService.getOptions();
				// Reuse-spooler parameters are added into the same options map that is passed to
				// the caller or scheduler below.
				if (callService.isReuseSpooler()) {
					addReuseSpoolerParams(params, environment);
				}

				List<Trigger> triggers = callService.getTriggers();

				getLog().debug("Found (" + triggers.size() + ") service triggers");
				if (triggers.isEmpty()) {

					ServiceCaller serviceCaller = ServiceCallerFactory
							.newCaller(serviceSdf, serviceUri);
					XMLUtils.replaceNodeWithResultChildren(element, serviceCaller.execute(params).getResult());
					getLog().debug("Execution of ("+serviceUri+") returned HTTP Status Code ("+serviceCaller.getStatusCode()+")");
					
					// Unless errors are ignored, the HTTP status of the called service becomes the
					// status of the outgoing response, when one is present in the environment.
					if (!callService.ignoreErrors()) {
						HttpServletResponse response = (HttpServletResponse) environment
								.get("response");

						if (response != null) {
							response.setStatus(serviceCaller.getStatusCode());
						}
					}
				} else {
					// Collects "group.id " for each trigger, so triggers RaldaNor.t1 and
					// RaldaNor.t2 give the comment "Service (uri) scheduled with triggers (
					// RaldaNor.t1 RaldaNor.t2 )."
					StringBuilder sb = new StringBuilder();
					for (Trigger trigger : triggers) {
						Utils.locate(ServiceScheduler.class).schedule(serviceSdf, serviceUri, params,
								user, trigger);
						sb.append(trigger.getGroup()
								+ "."
								+ trigger.getId()
								+ " ");
					}
					XMLUtils.replaceNodeWithNode(element,
							XMLUtils.createCommentNode("Service ("
									+ serviceUri + ") scheduled with triggers ( "
									+ sb.toString() + ").\n"));
				}

			} catch (ServiceNotFoundException | InvalidTriggerExcepion
					| ServiceScheduleException | CallServiceInfoException e) {
				getLog().error(e.getMessage());
				// replace the tag with an error node
				ErrorService errorService = createErrorService(e);

				XMLUtils.replaceNodeWithNode(element, errorService.toNode());
			}
		}

		return serviceResult;
	}

	ErrorService createErrorService(Exception e) {
		return new ErrorService(e.getMessage(), null);
	}

	/**
	 * Copies the spooler URI stored on the current request into EF_REUSE_SPOOLER and sets
	 * EF_RESET_SPOOLER_TTL to "false", each only when the options lack that key, so values given
	 * explicitly in the tag win. With no request or no stored URI nothing changes.
	 */
	private static void addReuseSpoolerParams(final Map<String, String[]> params,
			Map<String, Object> environment) {
		final HttpServletRequest request = (HttpServletRequest) environment
				.get("request");
		if (request != null) {
			final String spoolerURI = (String) request
					.getAttribute("EF_SPOOLER_URI");
			if (spoolerURI != null) {
				if (!params.containsKey("EF_REUSE_SPOOLER")) {
					params.put("EF_REUSE_SPOOLER", new String[] { spoolerURI });
				}
				if (!params.containsKey("EF_RESET_SPOOLER_TTL")) {
					// do not reset spooler timeout
					params.put("EF_RESET_SPOOLER_TTL",
							new String[] { String.valueOf(false) });
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raldanor.server.processor.AbstractCommand#requireClientSession()
	 */
	@Override
	public boolean requireClientSession() {
		return true;
	}
}
