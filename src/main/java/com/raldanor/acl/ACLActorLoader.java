/*
 * Supplies ACL actors from a URI-identified source, either all or by id.
 */
package com.raldanor.acl;

import java.net.URI;
import java.util.Collection;

public interface ACLActorLoader {
    URI getUri();

    Collection<ACLActor> load();

    Collection<ACLActor> load(Collection<String> actorIds);
}
