/*
 * A condition backed by a key lookup: init configures it, copy gives a new instance of the same
 * kind, and getValue returns the key's current value.
 */
package com.raldanor.acl.condition;

import java.util.Map;

public interface StringMatcher extends Condition {

    String getValue(String key);

    void init(Map<String, String> attributes);

    StringMatcher copy();

}
