/*
 * Picks a StringMatcher by the type attribute ("session", "property" or "xpath") and returns a
 * fresh copy initialised with the given attributes. A missing or unknown type throws an Error.
 */
package com.raldanor.acl.condition;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

final class StringMatcherFactory {

    private StringMatcherFactory() {
        // NOP
    }

    /**
     * Prototypes only: they are never initialised themselves, and each caller gets its own copy,
     * so conditions never share a key or value.
     */
    private static final Map<String, StringMatcher> MATCHERS = newMatchersMap();

    private static Map<String, StringMatcher> newMatchersMap() {
        final Map<String, StringMatcher> map = new HashMap<String, StringMatcher>();
        map.put(Condition.SESSION, new SessionVariableMatcher());
        map.put(Condition.PROPERTY, new PropertyMatcher());
        map.put(Condition.XPATH, new XPathMatcher());
        return map;
    }

    static StringMatcher create(final Map<String, String> attributes) {
        final String type = attributes.get("type");
        if (Utils.isVoid(type)) {
            throw new Error("Missing <type> attribute");
        }
        return getMatcher(type, attributes);
    }

    private static StringMatcher getMatcher(final String type, final Map<String, String> attributes) {
        StringMatcher matcher = MATCHERS.get(type);
        if (matcher != null) {
            // Copying first keeps init from changing the shared prototype, which every later
            // condition of that type would otherwise see.
            matcher = matcher.copy();
            matcher.init(attributes);
            if (getLog().isDebugEnabled()) {
                getLog().debug("found matcher (" + matcher + ") for type (" + type + ")");
            }
            return matcher;
        }
        throw new Error("No matcher found for type (" + type + ")");
    }

    private static Log getLog() {
        return LogFactory.getLog(StringMatcherFactory.class);
    }

}
