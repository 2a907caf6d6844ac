package com.raldanor.acl;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * The object creation factory for {@link ACLActor}.
 */
class ActorFactory extends AbstractObjectCreationFactory {
    /**
     * If the Object on the Digester stack is already an ACLActor instance,
     * then just use it and do not create a new one. Otherwise, create
     * a new ACLActor instance, fill it from the element's attributes, and
     * add it to the ACLDocument on the top of the stack.
     * @param attributes The attribute list of this element.
     * @return An ACLActor.
     * @throws Exception in case of error in creating the object.
     */
    @Override
    public Object createObject(final Attributes attributes) throws Exception {
        // If an ACLActor is already on the top of the stack, use that
        // object instead of creating a new one ...
        final Object object = digester.peek(0);
        if (object instanceof ACLActor) {
            return object;
        }else{
        	// otherwise the top of the digester stack is expected to be
        	// the ACLDocument being parsed.
	        final ACLDocument aclDocument = (ACLDocument)digester.peek();
	        // The cast above requires the top of the stack to be the ACLDocument. Any other object
	        // fails with ClassCastException.
	        final ACLActor actor = new ACLActor(
	        		attributes.getValue("id"),
	        		attributes.getValue("type"),
	        		attributes.getValue("plugin"),
	                aclDocument);
	        // register the new actor in the document
	        aclDocument.add(actor);
	        // Digester pushes the returned actor. It becomes the target of setDescription and the
	        // parent that member elements are added to.
	        return actor;
        }
    }
}
