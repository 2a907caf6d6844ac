/*
 * A Digester rule that forwards its begin, body and end callbacks to the handler registered for
 * the element name, after binding that handler to this rule's digester. The handler is looked up
 * again for every callback, and unknown names fall back to a handler that does nothing. The
 * condition tree is built by the handlers pushing and popping objects on the digester's stack.
 */
package com.raldanor.acl.condition;

import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

public class ConditionRule extends Rule {

    @Override
    public void begin(final String namespace, final String name, final Attributes attributes) throws Exception {
        final ConditionRuleHandler handler = ConditionRuleHandlerFactory.create(name, digester);
        handler.begin(namespace, name, attributes);
    }

    @Override
    public void body(final String namespace, final String name, final String text) throws Exception {
        final ConditionRuleHandler handler = ConditionRuleHandlerFactory.create(name, digester);
        handler.body(namespace, name, text);
    }

    @Override
    public void end(final String namespace, final String name) throws Exception {
        final ConditionRuleHandler handler = ConditionRuleHandlerFactory.create(name, digester);
        handler.end(namespace, name);
    }

}
