package com.raldanor.acl;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * Factory used to create an ACL instance to parse internal acl's structures
 */

class ACLFactory extends AbstractObjectCreationFactory {

    /**
     * Methods called by Digester to create new ACL instances and configure them with the required data
     *
     * @param attributes Object description together with required data
     * @return ACL instance
     * @throws Exception Generic exception in case of errors
     */
    @Override
    public Object createObject(Attributes attributes) throws Exception {
        final ACL acl = new ACL(attributes.getValue("id"));

        // Relies on the ACLDocument being on top of the Digester stack when an acl element opens.
        // Anything else fails here with ClassCastException.
        final ACLDocument aclDocument = ((ACLDocument)digester.peek());

        aclDocument.add(acl);
        return acl;
    }
}
