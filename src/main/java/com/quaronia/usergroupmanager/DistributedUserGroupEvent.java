package com.quaronia.usergroupmanager;

import java.io.Serializable;

/**
 * A basic implementation of a distributed UserGroupEvent.
 */
public class DistributedUserGroupEvent extends UserGroupEvent
    implements Serializable {

    /**
     * For serializable instances of the class.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Public constructor. Copies the given UserGroupEvent.
     * 
     * @param event the event to copy
     */
    public DistributedUserGroupEvent(UserGroupEvent event) {
        // Copies the given event; the subclass type alone marks it as forwarded from another
        // server.
        super(event);
    }
}
