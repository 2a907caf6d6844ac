/* Stand-in for the Quaronia user/group manager library (com.quaronia.usergroupmanager), which no registry serves. */
package com.quaronia.usergroupmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the {@link UserGroupManager} of each namespace. This stand-in keeps the groups in memory, so the
 * database settings are not used.
 */
public final class UserGroupManagerFactory {
    private static final Map<String, UserGroupManager> MANAGERS = new HashMap<String, UserGroupManager>();

    private UserGroupManagerFactory() {
    }

    public static UserGroupManager createUserGroupManager(String namespace, String dbURL, String dbUserName,
        String dbUserPassword) {
        return getEventBus(namespace);
    }

    public static UserGroupManager createUserGroupManager(String namespace, String dbURL, String dbUserName,
        String dbUserPassword, String dbDriver) {
        return getEventBus(namespace);
    }

    /** @return the manager of the namespace, which delivers its events to its listeners */
    public static synchronized UserGroupManager getEventBus(String namespace) {
        UserGroupManager ugm = MANAGERS.get(namespace);
        if (ugm == null) {
            ugm = new UserGroupManager(namespace);
            MANAGERS.put(namespace, ugm);
        }
        return ugm;
    }

    /** Drops every manager, with its groups and listeners. */
    public static synchronized void disposeAll() {
        MANAGERS.clear();
    }
}
