/*
 * Looks up the expanded key in the current user's session settings and returns that entry's string
 * form. It returns null when there is no user or no entry, which makes evaluate false.
 */
package com.raldanor.acl.condition;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;

class SessionVariableMatcher extends AbstractStringMatcher {

    @Override
    public String getValue(final String key) {
        String value = null;
        final User user = getUser();

        if (user != null) {
            // Expansion happens only when a user exists, because the lookup needs that user's
            // session settings.
            final String expandedKey = Utils.expand(key, getCurrentProperties());
            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("key expanded to '%s'", expandedKey));
            }
            final Object object = user.getSessionSettings().get(expandedKey);
            if (object != null) {
                value = object.toString();
            }
            else {
                getLog().debug("no object found in session settings");
            }
        }
        else {
            // Logged as a warning rather than debug, since without a user every session condition
            // is false.
            getLog().warn("no registered user found");
        }
        return value;
    }

    @Override
    public StringMatcher copy() {
        return new SessionVariableMatcher();
    }

    @Override
    @SuppressWarnings("boxing")
    protected String description() {
        return "SessionVariableMatcher";
    }

}
