/*
 * Deletes the scheduler trigger named by a delete-trigger element, leaving the lookup and the
 * element's removal to the base class.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Element;

public class DeleteTrigger extends AbstractTriggerCommand {

	@Override
	protected String getPostProcessingTag() {
		return "ef:delete-trigger";
	}

	@Override
	protected void performAction(TriggerDetails trigger, String id,
			String group, User user, Element triggerActionElement)
			throws CommandExecutionException {
		// A trigger that cannot be found counts as success, so the base class still removes the
		// element and adds no error node.
		if (trigger == null) {
			getLog().info(
					"Trying to delete unavailable trigger (" + group + "."
							+ id + "), ignoring...");
		} else {
			try {
				// A false result from delete becomes an error node for this element.
				if (!trigger.delete()) {
					throw new CommandExecutionException(
							"Cannot delete the trigger (" + trigger + ")");
				}
			} catch (UnauthorizedOperationException e) {
				throw new CommandExecutionException("User ("
						+ user + ") is not authorized to delete the trigger ("
						+ trigger + ")", e);
			}
		}
	}
}
