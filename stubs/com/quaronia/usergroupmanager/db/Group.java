/* Stand-in for the Quaronia user/group manager library (com.quaronia.usergroupmanager), which no registry serves. */
package com.quaronia.usergroupmanager.db;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A group of users in a namespace.
 */
public class Group {
    private final String fullName;
    private final Collection<String> userNames;

    public Group(String namespace, String name, Collection<String> userNames) {
        this.fullName = namespace + ":" + name;
        this.userNames = new ArrayList<String>(userNames);
    }

    /** @return namespace:name */
    public String getFullName() {
        return fullName;
    }

    public Collection<String> getUserNames() {
        return userNames;
    }
}
