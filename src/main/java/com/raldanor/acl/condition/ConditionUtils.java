package com.raldanor.acl.condition;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Helpers for the ACL conditions.
 */
final class ConditionUtils {

    private ConditionUtils() {
        // NOP
    }

    /**
     * @return the attributes of a condition element, by name
     */
    static Map<String, String> createMapFrom(final Attributes attributes) {
        final Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < attributes.getLength(); i++) {
            // Keyed by qualified name with the prefix included, so a prefixed attribute is not
            // found under its local name.
            map.put(attributes.getQName(i), attributes.getValue(i));
        }
        return map;
    }

}
