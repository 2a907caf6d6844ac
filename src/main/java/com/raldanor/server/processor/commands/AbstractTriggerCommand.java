/*
 * Turns each element carrying a subclass-chosen tag into an operation on one scheduler trigger,
 * then strips that element from the document. execute finds the tags, processTriggerCommand reads
 * the id, group and system attributes and looks the trigger up, and the subclass's performAction
 * does the work; getPostProcessingTag and performAction are the two hooks a subclass supplies. A
 * successful element is removed, a failed one is replaced by an error node, and with no user the
 * document comes back untouched.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.ErrorService;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.processor.AbstractCommand;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractTriggerCommand extends AbstractCommand {

	protected AbstractTriggerCommand() {
	}

	protected abstract String getPostProcessingTag();

	protected abstract void performAction(TriggerDetails trigger,
			String triggerId, String group, User user,
			Element triggerActionElement) throws CommandExecutionException;

	@Override
	public Document execute(Document document, Map<String, Object> environment) {
		// Extract the "user" information
		User user = getUser(environment);

		ServiceScheduler scheduler = Utils.locate(ServiceScheduler.class);

		if (user == null) {
			getLog().warn("user is NULL!");
		} else {
			if (getLog().isDebugEnabled()) {
				getLog().debug("found user(" + user.getUsername() + ")");
			}

			// Each matched element is handled on its own, so one failure turns only that element
			// into an error node while the rest still run.
			for (Element triggerCommandElement : getTags(document,
					getPostProcessingTag())) {
				try {
					processTriggerCommand(triggerCommandElement, user,
							scheduler);
					XMLUtils.removeNode(triggerCommandElement);
				} catch (CommandExecutionException e) {
					getLog().error(
							"Cannot execute post-processing tag ("
									+ getPostProcessingTag() + ")", e);
					// replace the failed tag with an error node
					ErrorService errorService = new ErrorService(e.getMessage(),
							null);
					XMLUtils.replaceNodeWithNode(triggerCommandElement,
							errorService.toNode());
				}
			}
		}

		return document;
	}

	private void processTriggerCommand(Element triggerActionElement, User user,
			ServiceScheduler scheduler) throws CommandExecutionException {
		String id = triggerActionElement.getAttribute("id");
		if (id == null) {
			final String msg = "Missing id attribute in <"
					+ getPostProcessingTag() + ">";
			throw new CommandExecutionException(msg);
		}

		String group;
		// Without a group attribute the trigger is looked up in the "RaldaNor" group, so id="t1"
		// resolves as RaldaNor.t1.
		if (triggerActionElement.hasAttribute("group")) {
			group = triggerActionElement.getAttribute("group");
		} else {
			group = "RaldaNor";
		}

		boolean isSystem = XMLUtils.getAttributeAsBoolean(
				triggerActionElement, "system", false, getLog());

		TriggerDetails trigger;
		try {
			// An authorization failure here is rewrapped as a CommandExecutionException naming the
			// user and group.id, which execute turns into an error node.
			trigger = scheduler.getTrigger(id, group, isSystem);
		} catch (UnauthorizedOperationException e) {
			throw new CommandExecutionException("User (" + user
					+ ") is not authorized to operate on trigger (" + group
					+ "." + id + ")", e);
		}

		performAction(trigger, id, group, user, triggerActionElement);
	}
}
