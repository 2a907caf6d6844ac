package com.raldanor.acl;

/**
 * This interface models an actor provider.
 * <p>
 * An actor is any concrete entity that can be primarily
 * referenced by user in this module interface or easily inferred
 * from any other actor. Actor examples are: USER, GROUP, HOST
 * DOMAIN etc
 */
interface ActorProvider {
    /**
     * Return an actor object for the given identifier.
     * @param actorID A string,
     * @return An actor.
     */
	ACLActor getActor(String actorID);
}
