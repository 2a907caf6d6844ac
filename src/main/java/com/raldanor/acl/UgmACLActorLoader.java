/*
 * Loads ACL actors from the groups of one user group manager namespace; each group becomes an
 * actor whose members are the group's users. The namespace is the first path segment of the URI
 * held in the scheme-specific part of the loader's URI. Managers are cached per namespace, and
 * event listeners per full URI, in static maps shared by all loaders. The constructor registers
 * its document with its URI's listener, and the first loader that needs a namespace's manager
 * creates it and attaches its own listener. That listener then calls load(Collection) to refresh
 * the documents when groups change.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.Configuration;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.google.common.annotations.VisibleForTesting;
import com.quaronia.usergroupmanager.DistributedEventListener;
import com.quaronia.usergroupmanager.UserGroupEventListener;
import com.quaronia.usergroupmanager.UserGroupManager;
import com.quaronia.usergroupmanager.UserGroupManagerFactory;
import com.quaronia.usergroupmanager.db.Group;
import com.quaronia.usergroupmanager.exceptions.UGMException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class extends the standard {@link ACLActorLoader} for supporting EnginUserGroupManager groups: loads ACL
 * actors from the groups of a user group manager namespace, with the group users as members.
 */
class UgmACLActorLoader extends AbstractACLActorLoader {

    /**
     * One manager per namespace, shared by all loaders and documents and filled lazily by getUgm.
     */
    private static final Map<String, UserGroupManager> ugmMap = new HashMap<String, UserGroupManager>();

    /**
     * One listener per full URI; each listener tracks every document registered by a loader built
     * with that URI.
     */
    private static final Map<URI, UgmACLActorEventListener> ugmListenerMap = new HashMap<URI, UgmACLActorEventListener>();
    private URI subUri;
    private final String namespace;

    UgmACLActorLoader( ACLDocument aclDocument, URI uri ) {
        super( aclDocument, uri );

        // If the scheme-specific part is not a valid URI, the error is logged and the whole URI is
        // used to find the namespace instead.
        try {
            this.subUri = new URI( uri.getSchemeSpecificPart() );
        } catch( final URISyntaxException exc ) {
            getLog().error( "Wrong URI (" + uri + ")", exc ); //$NON-NLS-1$ //$NON-NLS-2$
            this.subUri = uri;
        }
        this.namespace = getNamespace( subUri );

        // Registers the document before any manager exists, so it is refreshed by events once this
        // listener is attached to a manager.
        getUgmListener().add( aclDocument );
    }

    @VisibleForTesting
    UgmACLActorEventListener getUgmListener() {
        return getUgmListener( getUri() );
    }

    private String getNamespace( URI uri ) {
        // Example: the path /tenant/x splits into an empty string, tenant and x, so the namespace
        // is tenant; a path with no second segment, such as an empty path or a single slash, gives
        // an empty namespace.
        final String paths[] = uri.getPath().split( "/" ); //$NON-NLS-1$
        return paths.length > 1 ? paths[1] : ""; //$NON-NLS-1$
    }

    @Override
    public Collection<ACLActor> load() {
        final List<ACLActor> actors = new ArrayList<ACLActor>();
        getLog().debug( "Loading all Actors from URI (" + getUri() + "), ACL Document (" + getACLDocument().getPath() + //$NON-NLS-1$ //$NON-NLS-2$
                        ")" ); //$NON-NLS-1$

        // A failure from getUgm or listGroups is logged and an empty list is returned, unlike
        // load(Collection), which throws.
        try {
            for( final Group group : getUgm().listGroups() ) {
                final ACLActor actor = group2ACLActor( group );

                actors.add( actor );
                if( getLog().isDebugEnabled() ) {
                    getLog().debug( "Loaded Actor (" + actor.id() + ") with members (" + actor.members() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        } catch( MissingConfigurationException | UGMException exc ) {
            getLog().error( "Error getting the list of groups from the DB ", exc ); //$NON-NLS-1$
        }
        return actors;
    }

    @Override
    public Collection<ACLActor> load( Collection<String> actorNames ) {
        final List<ACLActor> actors = new ArrayList<ACLActor>();
        try {
            if( getLog().isDebugEnabled() ) {
                getLog().debug( "Loading Actors (" + actorNames + ") from URI (" + getUri() + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "), ACL Document (" + getACLDocument().getPath() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // The names are plain group names, as the listener passes the event's groups. A
            // failure is rethrown, because returning an empty list would make the listener remove
            // every group of the event as no longer found.
            for( final Group group : getUgm().getGroups( actorNames ) ) {
                final ACLActor actor = group2ACLActor( group );

                actors.add( actor );
                if( getLog().isDebugEnabled() ) {
                    getLog().debug( "Loaded Actor (" + actor.id() + ") with members (" + actor.members() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        } catch( MissingConfigurationException | UGMException exc ) {
            getLog().error( "Error getting the list of groups (" + actorNames + ") from the DB ", exc ); //$NON-NLS-1$ //$NON-NLS-2$
            throw new IllegalStateException( "Error getting the list of groups (" + actorNames + ") from the DB", exc ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return actors;
    }

    /**
     * Inverse of groupName2ActorId: it drops everything up to and including the first colon, so
     * ns:a:b gives a:b; with no colon, indexOf gives -1 and the whole id is returned.
     */
    static String actorId2GroupName( String actorId ) {
        return actorId.substring( actorId.indexOf( ':' ) + 1 );
    }

    static String groupName2ActorId( String namespace, String groupName ) {
        return namespace + ":" + groupName; //$NON-NLS-1$
    }

    /**
     * Passes this URI's listener, but the listener is attached only if this call is the one that
     * creates the namespace's manager.
     */
    UserGroupManager getUgm() throws MissingConfigurationException {
        return getUgm( namespace, getUgmListener() );
    }

    /*
     * only copy users
     */
    private ACLActor group2ACLActor( Group group ) {
        // Actors have type efgroup, are named by the group's full name and belong to this loader's
        // document.
        final ACLActor actor = new ACLActor( group.getFullName(), "efgroup", "", getACLDocument() ); //$NON-NLS-1$ //$NON-NLS-2$

        // transform each username into a member
        for( final String username : group.getUserNames() ) {
            actor.add( newACLMember( username ) );
        }

        return actor;
    }

    private ACLMember newACLMember( String username ) {
        // Members have type efuser and use the user name as their id.
        final ACLMember member = new ACLMember( "efuser" ); //$NON-NLS-1$
        member.setId( username );
        return member;
    }

    static UserGroupManager getUgm( String namespace, UserGroupEventListener listener ) throws MissingConfigurationException {
        // The map is checked without the lock first and again under it, so two callers racing on a
        // new namespace create only one manager.
        UserGroupManager ugm = ugmMap.get( namespace );
        if( ugm == null ) {
            synchronized( ugmMap ) {
                ugm = ugmMap.get( namespace );
                if( ugm == null ) {
                    ugm = createUserGroupManager( namespace );
                    ugmMap.put( namespace, ugm );

                    // Listeners are added only when the manager is created; later calls that pass
                    // another listener for the same namespace do not attach it.
                    ugm.addEventListener( listener );
                    ugm.addEventListener( new DistributedEventListener( Utils.locate( DistributedDataStructureProvider.class ) ) );

                }
            }
        }
        return ugm;
    }

    static UgmACLActorEventListener getUgmListener( URI uri ) {
        // Same check-then-lock pattern as getUgm, so each URI gets exactly one listener that all
        // of its loaders share.
        UgmACLActorEventListener listener = ugmListenerMap.get( uri );
        if( listener == null ) {
            synchronized( ugmListenerMap ) {
                listener = ugmListenerMap.get( uri );
                if( listener == null ) {
                    listener = new UgmACLActorEventListener( uri );
                    ugmListenerMap.put( uri, listener );
                }
            }
        }
        return listener;
    }

    private static UserGroupManager createUserGroupManager( String namespace ) throws MissingConfigurationException {
        // Connection settings come from the server configuration; any
        // MissingConfigurationException propagates to the callers of getUgm.
        final String dbURL = Configuration.getDbURL();
        final String dbUserName = Configuration.getDbUserName();
        final String dbUserPassword = Configuration.getDbUserPassword();
        final String dbDriver = Configuration.getDbDriver();

        // When no driver is configured, the four-argument factory form is used and the driver
        // choice is left to the factory.
        if( Utils.isVoid( dbDriver ) ) {
            return UserGroupManagerFactory.createUserGroupManager( namespace, dbURL, dbUserName, dbUserPassword );
        } else {
            return UserGroupManagerFactory.createUserGroupManager( namespace, dbURL, dbUserName, dbUserPassword, dbDriver );
        }
    }

    private Log getLog() {
        return LogFactory.getLog( getClass() );
    }
}
