/*
 * Digester rule for actor id elements. On begin it validates the id attribute against the nearest
 * ACL on the object stack, records errors there instead of throwing, and pushes the id onto the
 * params stack. End pops it, keeping that stack balanced per element.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

class PushAllowDenyActorIdRule extends Rule {

    public void begin(String namespace, String name, Attributes attributes) throws Exception {
        final String actorId = attributes.getValue("id");
        // validate actor id
        final ACL acl = findACL(digester);
        if (Utils.isVoid(actorId)) {
            acl.addError("Invalid null actor id.");
        } else if (isParamReference(actorId) && !acl.hasParameter(actorId)) {
            acl.addError("There is no parameter for parameter reference (" + actorId + ")");
        }
        digester.pushParams(actorId);
    }

    private boolean isParamReference(final String actorId) {
        return (actorId != null) && actorId.startsWith("@");
    }

    public void end(String namespace, String name) throws Exception {
        digester.popParams();
    }

    private ACL findACL(Digester digester) {
        ACL acl = null;
        // Index 0 is the top of the stack, so the nearest enclosing ACL wins.
        for (int i = 0; acl == null && i < digester.getCount(); i++) {
            Object object = digester.peek(i);
            if (object instanceof ACL) {
                acl = (ACL) object;
            }
        }
        return acl;
    }

    @Override
    public String toString() {
        return "PushAllowDenyActorIdRule";
    }
}
