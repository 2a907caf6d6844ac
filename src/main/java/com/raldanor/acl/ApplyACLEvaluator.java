package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is an evaluator for the APPLY-ACL tag.
 */
class ApplyACLEvaluator {
    /**
	 * The ACL provider.
	 */
    private final ACLProvider aclProvider;
    /**
	 * The actor provider.
	 */
    private final ActorProvider actorProvider;
    /**
     * Keep the APPLY-ACL assertions to be evaluated.
     */
    private final ApplyACLInfo applyacl;
    /**
     * The ACL identifiers.
     */
    private final Set<String>aclIds = new HashSet<>();
    /**
     * Specify an ACL.
     * @param ap A {@link ActorProvider}.
     * @param aclProvider A {@link ACLProvider}.
     * @param applyacl The APPLY-ACL information.
     * @param acls A set of ACL identifiers.
     */
    ApplyACLEvaluator(final ActorProvider ap,
    		final ACLProvider aclProvider,
    		final ApplyACLInfo applyacl,
        final Set<String>acls) {
        super();
        // a provider is mandatory in order to retrieve other
        // its attributes
        this.aclProvider = aclProvider;
        this.actorProvider = ap;
        // this object is mandatory
        this.applyacl = applyacl;
        // acls may be null.
        if (acls != null) {
            // The ids are copied, so later changes to the caller's set are not seen. A null set
            // leaves this empty, and allow then returns false.
            aclIds.addAll(acls);
        }
        // applyacl must be non-null; it is dereferenced here and on every evaluation.
        getLog().debug("priority (" + applyacl.getPriority() +
        		"), source (" + applyacl.getSource() + ")");
    }
    /**
     * Evaluate an ACL with allow priority by looking for an allow and
     * ignoring the denies.
     * @param username A string.
     * @param action A string.
     * @return boolean True if there is an allow statement in an ACL.
     */
    private boolean allowAllowPriority(final String username, final String action) {
    	boolean allow = false;
        final Iterator<String>anIds = aclIds.iterator();
        // Evaluation stops at the first ACL that allows. HashSet order is unspecified, but the
        // result is an OR, so order does not change it. Unknown ACL names are skipped.
        while ( !allow && anIds.hasNext() ) {
            final String aclCall = anIds.next();
        	// Token 0 is the ACL name and the rest are its parameters. Tokens {name, p1, p2} give
        	// aclParams {p1, p2}, and an id without parameters gives an empty array.
        	final String [] aclNameTokens = ACL.parseIdWithParams( aclCall );
        	final String aclName = aclNameTokens[0];
        	final String [] aclParams = Arrays.copyOfRange( aclNameTokens, 1, aclNameTokens.length );
        	final ACL acl =  getACLProvider().getACL( aclName );
            if (getLog().isDebugEnabled()) {
                getLog().debug("Checking ACL (" + aclCall + ") 'allow' from source (" +
                    getSource() + ")");
            }
            if( acl != null && acl.allow( getActorProvider(), username, action, aclParams) ) {
                allow = true;
            }
        }
        return allow;
    }
    /**
     * Evaluate an ACL with deny priority by looking for deny statement and
     * ignoring an allow.
     * @param username A string.
     * @param action A string.
     * @return A boolean. True if there is no deny. 
     */
    private boolean allowDenyPriority(final String username, final String action) {
    	boolean allow = false;
        final Iterator<String>anIds = aclIds.iterator();
        // An empty id set stays false. Deny priority starts from true only when there is at least
        // one ACL.
        if ( anIds.hasNext() ) {
            allow = true;
        }
        // Evaluation stops at the first ACL that denies.
        while (allow && anIds.hasNext()) {
            final String aclCall = anIds.next();
        	final String [] aclNameTokens = ACL.parseIdWithParams( aclCall );
        	final String aclName = aclNameTokens[0];
        	final String [] aclParams = Arrays.copyOfRange( aclNameTokens, 1, aclNameTokens.length );
        	final ACL acl =  getACLProvider().getACL( aclName );
            if (getLog().isDebugEnabled()) {
                getLog().debug("Checking ACL (" + aclCall + ") 'deny' from source (" +
                        getSource() + ")");
            }
            // Unlike allow priority, an ACL name the provider does not know counts as a deny here.
            if( acl != null ) {
	            if ( acl.deny( getActorProvider(), username, action, aclParams) ) {
	            	allow = false;
	            }
            }else{
            	// note that if we get here there is something wrong about the ACL
            	allow = false;
            }
        }
        return allow;
    }
    /**
     * Return the ACL provider.
     * @return An ACL provider.
     */
    private ACLProvider getACLProvider() {
        return aclProvider;
    }
    /**
     * Return our actor provider.
     * @return An {@link ActorProvider}.
     */
    private ActorProvider getActorProvider() {
        return actorProvider;
    }
    /**
     * Return true if the evaluated ACL allows the given action.
     * @param username A String.
     * @param action A String.
     * @return True If some allow statement applies.
     */
    final boolean allow(final String username, final String action) {
        // An error in any ACL denies the request whatever the priority.
        if ( checkErrors() ) {
            return false;
        }
        boolean allow = false;
        // A priority other than allow or deny yields false. ApplyACLInfo only ever stores these
        // two values.
        if (getPriority().equals(ApplyACLInfo.APPLY_ACL_PRIORITY_ALLOW)) {
            allow = allowAllowPriority(username, action);
        }else if (getPriority().equals(ApplyACLInfo.APPLY_ACL_PRIORITY_DENY)) {
            allow = allowDenyPriority(username, action);
        }
        return allow;
    }
    /**
     * Return the evaluator priority. The default is to use deny.
     * @return A string.
     */
    private String getPriority() {
        return this.applyacl.getPriority();
    }
    /**
     * Return true if all the evaluated ACLs deny the given action.
     * @param username A String.
     * @param action A String.
     * @return True If all ACLs deny.
     */
    final boolean deny(final String username, final String action) {
       // Deny is strictly the negation of allow, so errors and empty ACL sets also count as deny.
       return !allow(username, action);
    }
    /**
     * Evaluate all acls of this apply-acl evaluator.
     * @return true if some of the ACLs reports errors.
     */
    @VisibleForTesting
    boolean checkErrors() {
        boolean checkErrors = false;
        for ( final String aclCall : aclIds ) {
        	final String aclName = ACL.parseIdWithParams( aclCall )[0];
        	final ACL acl =  getACLProvider().getACL( aclName );
        	// Unknown names are skipped here; allowDenyPriority treats them separately as denies.
        	if( acl == null ) {
        		continue;
        	}
            // Once any ACL reports errors the scan stops, and the result stays true.
            checkErrors |= acl.checkErrors();
            if ( checkErrors ) {
                break;
            }
        }
        return checkErrors;
    }
    /**
     * Provide a string representation of this object.
     * @return A string.
     */
    @Override
    public String toString() {
        return "ApplyACLEvaluator (" + aclIds + ")";
    }
    private String getSource() {
        return applyacl.getSource();
    }
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
