/*
 * Base for actor loaders that keeps the owning ACLDocument and the URI under which ACLDocument
 * registers the loader.
 */
package com.raldanor.acl;

import java.net.URI;

abstract class AbstractACLActorLoader implements ACLActorLoader {

    private final ACLDocument aclDocument;
    private final URI uri;

    AbstractACLActorLoader(final ACLDocument aclDocument, final URI uri) {
        this.aclDocument = aclDocument;
        this.uri = uri;
    }

    ACLDocument getACLDocument() {
        return aclDocument;
    }

    @Override
    public URI getUri() {
        return uri;
    }
}
