/*
 * Regular-expression test: the matcher chosen by type supplies the current value for id, and value
 * is a pattern that is searched for anywhere in it, optionally ignoring case.
 */
package com.raldanor.acl.condition;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class Matches implements Condition {

    private final StringMatcher matcher;

    private final String key;

    private final String value;

    private final boolean isCaseSensitive;

    Matches(final Attributes attributes) {
        final Map<String, String> paramters = ConditionUtils.createMapFrom(attributes);
        matcher = createMatcher(paramters);
        key = paramters.get("id");
        value = paramters.get("value");
        final String caseSensitive = paramters.get("casesensitive");
        // As in AbstractStringMatcher, an absent attribute or one that Boolean.valueOf reads as
        // true keeps matching case-sensitive.
        isCaseSensitive = caseSensitive == null || Boolean.valueOf(caseSensitive);
    }

    StringMatcher createMatcher(final Map<String, String> paramters) {
        return StringMatcherFactory.create(paramters);
    }

    @Override
    public boolean evaluate() {
        final String targetValue = matcher.getValue(key);
        if (targetValue == null) {
            // A missing value never matches, even for a pattern such as ".*".
            return false;
        }
        int flags = 0;
        if (!isCaseSensitive) {
            flags |= Pattern.CASE_INSENSITIVE;
        }
        final Pattern p = Pattern.compile(value, flags);
        final Matcher m = p.matcher(targetValue);
        // find accepts a match anywhere, so value "adm" matches "sysadmin"; use ^ and $ in the
        // pattern to require a whole-string match.
        return m.find();
    }

}
