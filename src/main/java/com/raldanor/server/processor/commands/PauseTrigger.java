package com.raldanor.server.processor.commands;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Element;

/**
 * <h1>Pause Trigger</h1>
 * 
 * The purpose of this command is to perform the task of moving a scheduled job
 * from the active state to the paused state.
 * 
 * <p/>
 * An example of how to pause a trigger.
 * 
 * <code>
 * &lt;ef:pause-trigger id="t1" group="raldanor"/&gt;
 * </code>
 */
public class PauseTrigger extends AbstractTriggerCommand
{

    @Override
    protected String getPostProcessingTag()
    {
        return "ef:pause-trigger";
    }

    /**
     * An unknown trigger is logged and ignored rather than failing the command.
     */
    @Override
    protected void performAction(TriggerDetails trigger, String id, String group, User user, Element triggerActionElement)
    throws CommandExecutionException
    {
        if(trigger == null)
        {
            getLog().info("Trying to pause unavailable trigger (" + group + "." + id + "), ignoring...");
            return;
        }
        try
        {
            // A false result from pause() is reported as a failure.
            if(!trigger.pause())
            {
                throw new CommandExecutionException("Cannot pause the trigger (" + trigger + ")");
            }
        }
        catch(UnauthorizedOperationException e)
        {
            // An authorization failure is wrapped with its cause kept.
            throw new CommandExecutionException("User (" + user + ") is not authorized to pause the trigger (" + trigger + ")", e);
        }
    }
}
