/*
 * Fills each tag matched by getPostProcessingTag with the current user's scheduler triggers. For
 * every tag, processListTriggers maps the filter attribute to a trigger type and renames the
 * element to ef:list-triggers in its own namespace. It then asks the ServiceScheduler found
 * through Utils.locate for matching triggers and appends each trigger's node. Without a user the
 * document is returned unchanged.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.processor.AbstractCommand;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListTriggers
    extends AbstractCommand
{
    static final private String EF_LIST_TRIGGERS  = "ef:list-triggers";

    /**
     * A subclass can override this to handle a different tag; processListTriggers still renames
     * each handled element to ef:list-triggers, so the output has one shape.
     */
    protected String getPostProcessingTag()
    {
        return EF_LIST_TRIGGERS;
    }

    /*package*/List<TriggerDetails> getTriggersList(User user, ServiceScheduler.TriggerTypeFilter triggerFilter)
    {
        // The scheduler is looked up again on every call and is not kept in a field.
        ServiceScheduler serviceScheduler = Utils.locate(ServiceScheduler.class);
        return serviceScheduler.getTriggers(user, triggerFilter);
    }
    
    @Override
    public Document execute(Document document, Map<String, Object> environment)
    {
        NodeList listTriggersList = document.getElementsByTagName(getPostProcessingTag());
        if(getLog().isDebugEnabled())
        {
            getLog().debug("found (" + listTriggersList.getLength() + ") " + getPostProcessingTag() + " tags");
        }
        
        // retrieving user ..
        User user = getUser(environment);
     
        if (user != null)
        {
            if(getLog().isDebugEnabled())
            {
                getLog().debug("found user(" + user.getUsername() + ")");
            }
            
            int length = listTriggersList.getLength();
            for (int i = 0; i < length; ++i)
            {
                Element listtriggersElement = (Element) listTriggersList.item(i);
                processListTriggers(listtriggersElement, user);
            }
        }
        else
        {
            getLog().warn("user is NULL!");
        }
        
        if(getLog().isDebugEnabled())
        {
            try
            {
                getLog().debug(XMLUtils.nodeToString(document));
            }
            catch (Exception e) {}
        }
        
        return document;
    }
    
    private void processListTriggers(Element listtriggersElement, User user)
    {
        // by default loads both "user" and "system" triggers
        ServiceScheduler.TriggerTypeFilter triggerFilter = ServiceScheduler.TriggerTypeFilter.BOTH;
        
        // get "filter" value
        String filter = listtriggersElement.getAttribute("filter");
        // The match is exact and case-sensitive. "user" and "system" each select one type;
        // anything else, such as "User" or a missing attribute (which DOM reports as ""), keeps
        // BOTH.
        if(filter.equals("user"))
        {
            triggerFilter = ServiceScheduler.TriggerTypeFilter.USER;
        }
        else if (filter.equals("system"))
        {
            triggerFilter = ServiceScheduler.TriggerTypeFilter.SYSTEM;
        }
        
        //
        // we are going to rename the handled tag into ef:list-triggers
        //
        final String ns = listtriggersElement.getNamespaceURI();
        // renameNode may return a node other than the one passed, so the variable is reassigned
        // before any children are appended.
        listtriggersElement = (Element) listtriggersElement.getOwnerDocument().renameNode(listtriggersElement, ns, EF_LIST_TRIGGERS);
        
        // -- add triggers to final document
        
        final List<TriggerDetails> triggers = getTriggersList(user, triggerFilter);
        
        for(TriggerDetails trigger : triggers)
        {
            // Trigger nodes can belong to another document; adoptNode moves each one into this
            // document, since appendChild rejects nodes owned by a different one.
            listtriggersElement.appendChild(listtriggersElement.getOwnerDocument().adoptNode(trigger.toNode()));                                    
        }
    }
}
