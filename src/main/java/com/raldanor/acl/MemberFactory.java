/*
 * Digester factory that builds an ACLMember from the element's type attribute, which is null when
 * absent.
 */
package com.raldanor.acl;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

class MemberFactory extends AbstractObjectCreationFactory {
    public Object createObject(Attributes attributes)  throws Exception  {

        return new ACLMember(attributes.getValue("type"));
    }
}
