/*
 * Callbacks for one element each; setDigester must come before begin, body and end, because
 * handlers work on that digester's object stack.
 */
package com.raldanor.acl.condition;

import org.apache.commons.digester.Digester;
import org.xml.sax.Attributes;

public interface ConditionRuleHandler {

    void setDigester(Digester digester);

    void begin(String namespace, String name, Attributes attributes) throws Exception;

    void body(String namespace, String name, String text) throws Exception;

    void end(String namespace, String name) throws Exception;

}
