/*
 * Turns XML trigger elements into built Trigger objects, using the system or the ordinary builder
 * for every element according to the flag. The first element that fails to build aborts the whole
 * call with InvalidTriggerExcepion.
 */
package com.raldanor.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class CallServiceUtil {

    public static List<Trigger> createTriggers(NodeList triggersNodes, boolean isSystemCall) 
            throws InvalidTriggerExcepion {
        List<Trigger> triggerList = new ArrayList<Trigger>();
        // A null node list yields an empty list rather than an error.
        if (triggersNodes != null) {
            
            for (int i = 0; i < triggersNodes.getLength(); ++i) {
                // Each node must be an Element, or the cast throws ClassCastException.
                Element triggerElem = (Element) triggersNodes.item(i);
                if (isSystemCall) {
                    triggerList.add(TriggerBuilder.newSystemTrigger(triggerElem).build());
                } else {
                    triggerList.add(TriggerBuilder.newTrigger(triggerElem).build());
                }    
            }       
        }
       
        return triggerList;
    }
}
