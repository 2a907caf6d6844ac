/* Stand-in for the Quaronia user/group manager library (com.quaronia.usergroupmanager), which no registry serves. */
package com.quaronia.usergroupmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Tells that some groups of a namespace were changed, added or removed.
 */
public class UserGroupEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String namespace;
    private final Collection<String> groups;

    public UserGroupEvent(String namespace, Collection<String> groups) {
        this.namespace = namespace;
        this.groups = new ArrayList<String>(groups);
    }

    /**
     * Copies the given event.
     */
    public UserGroupEvent(UserGroupEvent event) {
        this(event.getNamespace(), event.getGroups());
    }

    public String getNamespace() {
        return namespace;
    }

    /** @return the names of the groups concerned */
    public Collection<String> getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + namespace + ": " + groups + "]";
    }
}
