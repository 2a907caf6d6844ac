/*
 * Maps the element names or, and, equals, not and matches to shared handlers that build a
 * condition tree on the digester stack. Each begin pushes a new condition, and each end pops it
 * and adds it to the object now on top if that object is a ConditionContainer. For
 * <and><equals/><not><matches/></not></and>, Equals is added to And, Matches to Not, then Not to
 * And, which leaves And to attach to whatever is beneath it. Any other name gets a handler that
 * does nothing.
 */
package com.raldanor.acl.condition;

import com.raldanor.common.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.xml.sax.Attributes;

final class ConditionRuleHandlerFactory {

    private ConditionRuleHandlerFactory() {
        // NOP
    }

    /**
     * One instance per name is reused for every element and every parse, so a handler holds no
     * per-element state except its digester.
     */
    private static final Map<String, ConditionRuleHandler> HANDLERS = newHandlersMap();

    private static Map<String, ConditionRuleHandler> newHandlersMap() {
        final Map<String, ConditionRuleHandler> map = new HashMap<String, ConditionRuleHandler>();
        map.put("or", new OrHandler());
        map.put("and", new AndHandler());
        map.put("equals", new EqualsHandler());
        map.put("not", new NotHandler());
        map.put("matches", new MatchesHandler());
        return map;
    }

    static ConditionRuleHandler create(final String tagName, final Digester digester) {
        ConditionRuleHandler handler = null;
        // A void tag name and a name missing from the map both get the default handler.
        if (Utils.isVoid(tagName)) {
            handler = newDefaultHandler();
        }
        else {
            handler = getHandler(tagName);
        }
        if (handler == null) {
            handler = newDefaultHandler();
        }
        // Rebinds the shared instance on each call, so it uses the digester from the most recent
        // create call.
        handler.setDigester(digester);
        return handler;
    }

    private static ConditionRuleHandler getHandler(final String tagName) {
        return HANDLERS.get(tagName);
    }

    private static volatile ConditionRuleHandler defaultHandler;

    /**
     * Built on first need and then reused.
     */
    private static ConditionRuleHandler newDefaultHandler() {
        if (defaultHandler == null) {
            defaultHandler = new BaseConditionRuleHandler();
        }
        return defaultHandler;
    }

    static class BaseConditionRuleHandler implements ConditionRuleHandler {

        private Digester digester;

        @Override
        public void setDigester(final Digester digester) {
            this.digester = digester;
        }

        @Override
        public void begin(final String namespace, final String name, final Attributes attributes) throws Exception {
            // NOP
        }

        @Override
        public void body(final String namespace, final String name, final String text) throws Exception {
            // NOP
        }

        @Override
        public void end(final String namespace, final String name) throws Exception {
            // NOP
        }

        /**
         * These use the digester set by setDigester; calling them before it throws a
         * NullPointerException.
         */
        protected Object peek() {
            return digester.peek();
        }

        protected void push(final Object object) {
            digester.push(object);
        }

        protected Object pop() {
            return digester.pop();
        }

        protected void addToParent(final Condition condition) {
            // Runs after pop, so the top of the stack belongs to the enclosing element; if that
            // object is not a ConditionContainer, the condition is left unattached.
            final Object object = peek();
            if (object instanceof ConditionContainer) {
                ((ConditionContainer) object).add(condition);
            }
        }

    }

    private static class OrHandler extends BaseConditionRuleHandler {

        @Override
        public void begin(final String namespace, final String name, final Attributes attributes) throws Exception {
            push(new Or());
        }

        @Override
        public void end(final String namespace, final String name) throws Exception {
            // The cast relies on begin having pushed an Or for this same element.
            final Or or = (Or) pop();
            addToParent(or);
        }

    }

    private static class AndHandler extends BaseConditionRuleHandler {

        @Override
        public void begin(final String namespace, final String name, final Attributes attributes) throws Exception {
            push(new And());
        }

        @Override
        public void end(final String namespace, final String name) throws Exception {
            final And and = (And) pop();
            addToParent(and);
        }

    }

    private static class EqualsHandler extends BaseConditionRuleHandler {

        @Override
        public void begin(final String namespace, final String name, final Attributes attributes) throws Exception {
            // Equals only keeps the attributes here; type, id and value are not checked until it
            // is evaluated.
            push(new Equals(attributes));
        }

        @Override
        public void end(final String namespace, final String name) throws Exception {
            final Equals equals = (Equals) pop();
            addToParent(equals);
        }

    }

    private static class MatchesHandler extends BaseConditionRuleHandler {

        @Override
        public void begin(final String namespace, final String name, final Attributes attributes) throws Exception {
            // Unlike Equals, Matches builds and initialises its matcher now, so a missing type, id
            // or value stops parsing with an Error.
            push(new Matches(attributes));
        }

        @Override
        public void end(final String namespace, final String name) throws Exception {
            final Matches matches = (Matches) pop();
            addToParent(matches);
        }

    }

    private static class NotHandler extends BaseConditionRuleHandler {

        @Override
        public void begin(final String namespace, final String name, final Attributes attributes) throws Exception {
            push(new Not());
        }

        @Override
        public void end(final String namespace, final String name) throws Exception {
            final Not not = (Not) pop();
            addToParent(not);
        }

    }

}
