/* Stand-in for the Quaronia user/group manager library (com.quaronia.usergroupmanager), which no registry serves. */
package com.quaronia.usergroupmanager;

import com.quaronia.usergroupmanager.db.Group;
import com.quaronia.usergroupmanager.exceptions.UGMException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The groups of one namespace, with their users, kept in memory; every change is delivered as a
 * {@link UserGroupEvent} to the registered listeners.
 */
public class UserGroupManager {
    private final String namespace;
    private final Map<String, Group> groups = new TreeMap<String, Group>();
    private final List<UserGroupEventListener> listeners = new CopyOnWriteArrayList<UserGroupEventListener>();

    UserGroupManager(String namespace) {
        this.namespace = namespace;
    }

    public synchronized Collection<Group> listGroups() throws UGMException {
        return new ArrayList<Group>(groups.values());
    }

    /** @return the existing groups among the given names */
    public synchronized Collection<Group> getGroups(Collection<String> names) throws UGMException {
        List<Group> result = new ArrayList<Group>();
        for (String name : names) {
            if (groups.containsKey(name)) {
                result.add(groups.get(name));
            }
        }
        return result;
    }

    /** Creates the group, or replaces its users. */
    public void setGroup(String name, Collection<String> userNames) {
        synchronized (this) {
            groups.put(name, new Group(namespace, name, userNames));
        }
        pushEvent(new UserGroupEvent(namespace, Collections.singleton(name)));
    }

    public void addEventListener(UserGroupEventListener listener) {
        listeners.add(listener);
    }

    /** Delivers the event to the registered listeners. */
    public void pushEvent(UserGroupEvent event) {
        for (UserGroupEventListener listener : listeners) {
            listener.handleEvent(event);
        }
    }
}
