package com.raldanor.acl;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;

/**
 * A subclass of the {@link Rule} implementation.
 * <p>This class makes sure that the ACL authorization
 * information is correctly populated while parsing
 * an action rule from a notation like:
 * <pre>
 * &lt;read>
 *    &lt;allow>admins&lt;/allow>
 * &lt;/read>
 * </pre>
 */
final class ActionRule extends Rule {
	/**
	 * Define the allow tag name.
	 */
    private static final String ALLOW = "allow";
    /**
     * Define the deny tag name.
     */
    private static final String DENY = "deny";
    /**
     * Supported actions.
     */
    private static final List<String> ACTIONS =
        Arrays.asList(new String[]{"read", "write", "delete", "execute"});
    /**
     * Define the directive for this rule. 
     */
    private final String directive;
    /**
     * Private constructor.
     * @param directive A string.
     */
    private ActionRule(final String directive) {
        super();
        this.directive = directive;
    }
    /**
     * Create a new 'allow' rule.
     * @return An object of this class.
     */
    static ActionRule newAllowRule() {
        return new ActionRule(ALLOW);
    }
    /**
     * Create a new 'deny' rule.
     * @return An object of this class.
     */
    static ActionRule newDenyRule() {
        return new ActionRule(DENY);
    }
    /**
     * Register the directive of this rule in the enclosing ACL when
     * the closing tag for this element is met.
     * @param namespace The namespace URI for the markup.
     * @param name The name of the markup.
     * @throws Exception in case of unexpected error during parsing.
     */
    @Override
    public void end(final String namespace, final String name)
    throws Exception {
    	// If no String is found this is null, and null is passed on to setAllow or setDeny as is.
    	final String actorID = findActorID( digester );
        if( digester.getLogger().isDebugEnabled() ) {
            digester.getLogger().debug("actorID (" + actorID + "), name (" + name +
            		"), action (" + directive + ")");
        }
        final ACL acl = findACL(digester);
        // Action names outside read, write, delete and execute are ignored without any message.
        // The rule also does nothing when no ACL is on the stack.
        if( acl != null && isAccepted(name) ) {
        	// The directive is fixed to ALLOW or DENY by the factory methods, so exactly one
        	// branch runs.
        	if( directive.equals(ALLOW) )
        		acl.setAllow(actorID, name);
        	else if( directive.equals(DENY) )
        		acl.setDeny(actorID, name);
        }
    }
    /**
     * Use the digester's stack to retrieve the actor ID for by the current
     * action being parsed. Once this method finds a String object
     * in the digester stack it stops and return that value as the actor
     * ID for the current action.
     * @param digester A Digester.
     * @return The actor ID found in the digester stack.
     */
    private String findActorID(final Digester digester) {
        String actorID = null;
        // The search starts at index 0, the top of the stack, and the first String found wins. A
        // null peek ends the search, and the result is then null.
        for ( int index = 0; actorID == null; ++index) {
            final Object object = digester.peekParams(index);
            digester.getLogger().debug("peeked param (" + object + ")");
            if ( object == null ) {
            	break;
            }
            if ( object instanceof String ) {
            	actorID = object.toString();
            }
        }
        return actorID;
    }
    /**
     * Return the first ACL object found in the digester stack.
     * @param digester A Digester object.
     * @return An ACL object.
     */
    private ACL findACL(final Digester digester) {
        ACL acl = null;
        // Scans from the top of the object stack down, so the nearest enclosing ACL is used.
        for (int i = 0; acl == null && i < digester.getCount(); ++i) {
            final Object object = digester.peek(i);
            if (object instanceof ACL) {
                acl = (ACL)object;
            }
        }
        return acl;
    }
    /**
     * Accept the parsing for the given action only if it is a valid one,
     * see the ACTIONS list.
     * @param name A string.
     * @return true if the action is valid.
     */
    private boolean isAccepted(final String name) {
        return ACTIONS.contains(name);
    }
    /**
     * Return a textual representation for this rule.
     * @return A string.
     */
    @Override
    public String toString() {
        return "ActionRule";
    }
}
