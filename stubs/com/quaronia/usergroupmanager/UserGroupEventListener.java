/* Stand-in for the Quaronia user/group manager library (com.quaronia.usergroupmanager), which no registry serves. */
package com.quaronia.usergroupmanager;

/**
 * Receives the events of a {@link UserGroupManager}.
 */
public interface UserGroupEventListener {
    void handleEvent(UserGroupEvent event);
}
