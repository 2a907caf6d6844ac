/*
 * A single boolean test; the constants are the type attribute values that StringMatcherFactory
 * maps to matchers.
 */
package com.raldanor.acl.condition;

public interface Condition {

    String SESSION = "session";

    String PROPERTY = "property";

    String XPATH = "xpath";

    boolean evaluate();

}
