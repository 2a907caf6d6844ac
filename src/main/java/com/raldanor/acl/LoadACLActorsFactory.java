/*
 * Digester creation factory for an actors element. It parses the element's uri attribute, and for
 * the ugm scheme builds a UgmACLActorLoader against the ACLDocument on top of the digester stack.
 * It then registers that loader on the document and adds each loaded actor to it. Failures after
 * parsing are logged, not thrown, and a placeholder object is still returned for the stack.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

class LoadACLActorsFactory extends AbstractObjectCreationFactory {
    enum ActorSourceScheme {
        ugm
    }

    public Object createObject(Attributes attributes) throws Exception {
        // A new object is returned instead of null, so that something
        // is always put on the digester stack.
        URI uri = new URI(cleanUri(attributes.getValue("uri")));
        try {
            // An unknown scheme makes valueOf throw IllegalArgumentException, which is logged as
            // unsupported. A URI without a scheme gives null, whose NullPointerException lands in
            // the generic catch.
            ActorSourceScheme source = ActorSourceScheme.valueOf(uri.getScheme());
            ACLDocument acldoc = (ACLDocument) digester.peek();
            ACLActorLoader actorLoader = null;
            Collection<ACLActor> actors;
            switch (source) {
                case ugm:
                    actorLoader = new UgmACLActorLoader(acldoc, uri);
                    actors = actorLoader.load();
                    break;
                default:
                    actors = new ArrayList<ACLActor>();
            }
            if (actorLoader != null) {
                acldoc.add(actorLoader);
                if (getLog().isInfoEnabled()) {
                    getLog().info("Found ActorLoader for URI (" + actorLoader.getUri() + ") in ACL document (" + acldoc.getPath());
                }
            }
            addActors(acldoc, actors);
        } catch (IllegalArgumentException exc) {
            getLog().error("Unsupported scheme for ACL Actor URI (" + uri + ")");
        } catch (Exception exc) {
            getLog().error("Error loading ACL Actors from (" + uri + ")", exc);
        }
        return new Object();
    }

    private static String cleanUri(String uristr) {
        return uristr.replaceFirst("/+$", "");
    }

    private void addActors(ACLDocument acldoc, Collection<ACLActor> actors) {
        if (getLog().isInfoEnabled()) {
            getLog().info("Adding Actors (" + actors + ") to ACL document (" + acldoc.getPath() + ")");
        }
        for (ACLActor actor : actors) {
            acldoc.add(actor);
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
