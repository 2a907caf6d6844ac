/*
 * Contract for ACL decisions on one rule or a rule array, for filtering a DOM document per user,
 * and for status reporting and shutdown.
 */
package com.raldanor.acl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface AuthorizationManager {
    public Element getAclStatus();

    public boolean check(ApplyACLInfo aclInfo, String userId, String action);

    public boolean check(ApplyACLInfo[] aclInfos, String userId, String action);

    public Document applyACL(Document doc, String username, String source);

    public void shutdown();
}
