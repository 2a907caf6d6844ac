package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is the superclass for the part-of relation among
 * actors.
 * <p>Any actor may, or may not, have other actors as members.
 * E.g. an USER actor can have a GROUP actor as a member. But it
 * is forbidden to put a PROFILE actor (representing a profile),
 * inside a GROUP actor (representing a group, a set of users).
 * <p> In the following we will assume that a MACHINE actor is defined
 * as follows:
 * <pre>{@code
 * <acl-actor id="MACHINE" type="HOST">
 *    <acl-member id="..." />
 *    <acl-member id="..." />
 * </acl-actor>
 * }</pre>
 * The USER actor may contain the particular actor represented by this MACHINE actor.
 * <p>We shall say that the MACHINE actor is <em>part-of</em> the USER actor,
 * or that the USER actor <em>has-part</em> the MACHINE actor.
 * Since a MACHINE actor may be in several USER objects, the association
 * between USER and MACHINE objects is of type many-to-many.
 * 2 USER objects may contain the same machine.
 */
abstract class AbstractActor implements Principal {
    /**
     * We use a pseudo-id for this actor.
     */
    private static final String ALL = "*";
    /**
     * The id of this object.
     */
    private String id;
    /**
     * Default constructor.
     */
    protected AbstractActor() {
        super();
    }
    /**
     * Create an actor with the specified id.
     * @param id A string.
     */
    protected AbstractActor(final String id) {
    	// A null or empty id is rejected here. The default constructor leaves the id null, and
    	// equals, hashCode and hasMember all dereference it, so setId must be called before any of
    	// them.
    	if( id == null || id.length() == 0 )
    		throw new IllegalArgumentException("The 'id' input is null");
        setId(id);
    }
    /**
     * Return an instance of a logger.
     * @return A logger.
     */
    protected Log getLog() {
        return LogFactory.getLog( getClass() );
    }
    /**
     * Set the id for this member.
     * @param id A string.
     */
    public void setId(final String id) {
        this.id = id;
    }
    /**
     * Return the id for this member.
     * @return A string.
     */
    public String id() {
        return this.id;
    }
    /**
     * Implements the {@link Principal} interface.
     * @return A string.
     */
    public String getName() {
    	return id();
    }
    /**
     * Check if the parameter is a member of this actor.
     * <p>This algorithm avoids recursive loops, using a hash
     * table of members already visited.
     * @param id A string.
     * @return true if the member id specified in input is indeed
     * a member of this object.
     */
    final boolean hasMember(final String id) {
        // Each top-level query starts with a fresh visited map, so actors visited by an earlier
        // query are not skipped.
        return hasMember(id, new HashMap<String,String>());
    }
    /**
     * Check within this actor and all nested actors if the given
     * id is a member.
     * @param id A string.
     * @param queriedActors A hash table.
     * @return true if the member argument is a member within
     * of this object.
     */
    boolean hasMember(final String id, final Map<String,String>queriedActors) {
        getLog().debug("looking for (" + id + ")");
        // A void query id never matches, not even against the "*" actor, because this check runs
        // before the wildcard test.
        if (Utils.isVoid(id)) {
            return false;
        }
        // An actor whose own id is "*" matches every non-void id, so it acts as a wildcard.
        if (id().equals(ALL)) {
            return true;
        }
        if (id().equals(id)) {
            return true;
        }
        // The self-match above runs before this check. An actor seen earlier still matches its own
        // id, but it is never expanded twice. A cycle such as A in B in A ends here with false
        // instead of recursing forever.
        if (queriedActors.containsKey(id())) {
            getLog().debug("Actor (" + id() + ") has already been considered");
            return false;
        }
        // The actor is marked before its members are descended, so a member pointing back here
        // stops at the check above. Only the keys matter; the value is unused.
        queriedActors.put(id(), "");
        final Collection<ACLMember> members = members();
        if (members != null) {
            for (final ACLMember m: members) {
                if (m.hasMember(id, queriedActors)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * May return null, which hasMember treats as having no members.
     */
    abstract Collection<ACLMember> members();
    // ------------
    // java methods
    // ------------
    /**
     * Provide a convenient way to compare actors across maps.
     * @param object An object.
     * @return true if the object is a {@link AbstractActor} and
     * it has the same id of this object.
     */
    @Override
    public boolean equals(final Object object) {
        boolean equals = false;
        if (object instanceof AbstractActor) {
            final AbstractActor other = (AbstractActor)object;
            // Equality uses the id only, not the concrete class, which keeps it consistent with
            // hashCode.
            equals = id().equals(other.id());
        }
        return equals;
    }
    /**
     * The hashcode for this object is the hashcode of the
     * id of this object.
     * @return An integer.
     */
    @Override
    public int hashCode() {
        return id().hashCode();
    }
    /**
     * Return a string representation of this object.
     * @return A string.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id() + "]";
    }
}
