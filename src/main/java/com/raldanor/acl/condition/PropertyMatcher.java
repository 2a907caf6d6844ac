/*
 * Passes the key and the current properties to Utils.expand. If the result differs from the key,
 * that text itself is the value; otherwise the key is looked up with Utils.getProperty.
 */
package com.raldanor.acl.condition;

import com.raldanor.common.utils.Utils;

class PropertyMatcher extends AbstractStringMatcher {

    @Override
    public String getValue(final String key) {
        final String newKey = Utils.expand(key, getCurrentProperties());
        String value = newKey;
        // When expansion changed the key, the expanded string is compared directly and no property
        // lookup is made.
        if (key.equals(newKey)) {
            value = Utils.getProperty(newKey);
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("key (" + newKey + ") is associated to value (" + value + ")");
        }

        return value;
    }

    @Override
    public StringMatcher copy() {
        return new PropertyMatcher();
    }

    @Override
    @SuppressWarnings("boxing")
    protected String description() {
        return "PropertyMatcher";
    }

}
