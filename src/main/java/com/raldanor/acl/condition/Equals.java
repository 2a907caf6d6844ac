/*
 * Equality test. It keeps the attributes from parsing and turns them into a fresh, initialised
 * StringMatcher on every evaluate call, so each check reads the current user and context.
 */
package com.raldanor.acl.condition;

import java.util.Map;

import org.xml.sax.Attributes;

class Equals implements Condition {

    private final Map<String, String> attributes;

    Equals(final Attributes attributes) {
        this.attributes = ConditionUtils.createMapFrom(attributes);
    }

    @Override
    public boolean evaluate() {
        final StringMatcher matcher = StringMatcherFactory.create(attributes);
        return matcher.evaluate();
    }

}
