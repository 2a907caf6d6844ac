/*
 * Keeps, for one user group manager URI, the ACL documents whose actors come from that source, and
 * refreshes them on each group event. handleEvent loads the event's groups once, through the first
 * document that still has a loader for the URI. It adds the loaded actors to every such document
 * and removes the actors of event groups that were not returned. Documents that no longer have a
 * loader for the URI are dropped from the map after the pass. Documents are registered through
 * add, keyed by path, in a concurrent map, so add and handleEvent can run on different threads.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.quaronia.usergroupmanager.UserGroupEvent;
import com.quaronia.usergroupmanager.UserGroupEventListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listener used to update the ACL Actors (coming from the groups in UGM) when a UGM Event
 * is raised.
 * Keeps the ACL Documents which refer to the groups of the same URI.
 * The ACL Documents are updated whenever an event regarding those groups is raised,
 * so the ACL Documents have the same ACL Actors (coming from the groups in UGM) of the UGM database.
 */
public class UgmACLActorEventListener implements UserGroupEventListener {

    /**
     * Keyed by document path, so adding a second document with the same path replaces the first
     * one.
     */
    private final Map<String, ACLDocument> aclDocuments = new ConcurrentHashMap<String, ACLDocument>();
    private final URI uri;

    UgmACLActorEventListener( URI uri ) {
        this.uri = uri;
    }

    void add( ACLDocument aclDocument ) {
        aclDocuments.put( aclDocument.getPath(), aclDocument );

        if( getLog().isDebugEnabled() ) {
            getLog().debug( "Adding listener for URI (" + getUri() + //$NON-NLS-1$
                            ") to ACL document (" + aclDocument.getPath() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    public void handleEvent( UserGroupEvent event ) {

        // Paths are gathered here and removed only after the loop over the map's values has
        // finished.
        final List<String> acldocsToRemove = new ArrayList<String>();
        final Collection<String> groups = event.getGroups();
        // Both stay null until the first document with a loader is met, so the groups are loaded
        // at most once per event and the same result is applied to every document; if no document
        // has a loader, nothing is loaded.
        Collection<String> actorsToRemove = null;
        Collection<ACLActor> actorsToUpdate = null;

        for( final ACLDocument aclDocument : aclDocuments.values() ) {
            final ACLActorLoader actorLoader = aclDocument.getActorLoader( getUri() );
            if( actorLoader != null ) {
                if( actorsToUpdate == null ) {
                    actorsToUpdate = actorLoader.load( groups );
                    // Example: namespace ns and event groups a and b; if load returns only the
                    // actor with id ns:a, then ns:b is left to remove because group b was not
                    // returned.
                    actorsToRemove = getActorsToRemove( event, actorsToUpdate );
                }

                if( getLog().isDebugEnabled() ) {
                    if( actorsToUpdate.size() > 0 ) {
                        getLog().debug( "Updating or adding Actors (" + actorsToUpdate + //$NON-NLS-1$
                                        ") to ACL document (" + aclDocument.getPath() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }

                for( final ACLActor actor : actorsToUpdate ) {
                    aclDocument.add( actor );
                }

                if( getLog().isDebugEnabled() ) {
                    if( actorsToRemove.size() > 0 ) {
                        getLog().debug( "Removing Actors (" + actorsToRemove + //$NON-NLS-1$
                                        ") to ACL document (" + aclDocument.getPath() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }

                for( final String actor : actorsToRemove ) {
                    aclDocument.removeActor( actor );
                }

            } else {
                // This document no longer has a loader for this URI, so it stops receiving updates
                // from this listener.
                acldocsToRemove.add( aclDocument.getPath() );
            }
        }

        for( final String acldocPath : acldocsToRemove ) {
            removeDocument( acldocPath );
        }
    }

    /**
     * Returns the ids built from the event's groups, minus the ids of the actors that were loaded.
     */
    private Collection<String> getActorsToRemove( UserGroupEvent event, Collection<ACLActor> updatedActors ) {
        final Set<String> actorsToRemove = getActorIds( event );

        for( final ACLActor actor : updatedActors ) {
            actorsToRemove.remove( actor.id() );
        }
        return actorsToRemove;
    }

    private Set<String> getActorIds( UserGroupEvent event ) {
        final Set<String> actorIds = new HashSet<String>();
        for( final String groupName : event.getGroups() ) {
            // Builds ids in the same namespace:group form the loader uses, taking the namespace
            // from the event rather than from the URI.
            actorIds.add( UgmACLActorLoader.groupName2ActorId( event.getNamespace(), groupName ) );
        }
        return actorIds;
    }

    private void removeDocument( String acldocPath ) {
        aclDocuments.remove( acldocPath );

        if( getLog().isDebugEnabled() ) {
            getLog().debug( "Removing listener for URI (" + getUri() + //$NON-NLS-1$
                            ") from ACL document (" + acldocPath + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private URI getUri() {
        return uri;
    }

    private Log getLog() {
        return LogFactory.getLog( getClass() );
    }

}
