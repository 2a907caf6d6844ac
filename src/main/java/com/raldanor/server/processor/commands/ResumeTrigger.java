/*
 * Resumes a scheduler trigger for the ef:resume-trigger tag, plugging into AbstractTriggerCommand
 * through the tag name and the performAction hook. A missing trigger is only logged at info level
 * and ignored. A trigger that refuses to resume, or a user without permission, ends the action
 * with a CommandExecutionException.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Element;

public class ResumeTrigger extends AbstractTriggerCommand {

    @Override
    protected String getPostProcessingTag() {
        return "ef:resume-trigger";
    }
    
    
    @Override
    protected void performAction(TriggerDetails trigger, String id, String group, User user, Element triggerActionElement) throws CommandExecutionException  {
        if(trigger==null) {
            if (getLog().isInfoEnabled()) {
                getLog().info("Trying to resume unavailable trigger (" +  group + "." + id  + "), ignoring...");
            }
            return;
        }
        
        try {
            boolean resumed = trigger.resume();
            if(!resumed) {
                // A false result from resume() becomes an error rather than being silently
                // accepted.
                throw new CommandExecutionException("Cannot resume the trigger (" + trigger + ")");
            }
        } catch (UnauthorizedOperationException e) {
            // The authorization failure is kept as the cause, and the message names the user who
            // was refused.
            throw new CommandExecutionException("User (" +  user + ") is not authorized to resume the trigger (" + trigger + ")", e);
        }
    }

}
