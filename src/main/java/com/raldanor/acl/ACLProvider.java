package com.raldanor.acl;

/**
 * Interface to manage the ACL objects
 */
interface ACLProvider {
    /**
     * Gets ACL objects based on ID
     * @param id ACL object's ID
     * @return ACL instance if it is possible to find it, null otherwise.
     */
    ACL getACL(String id);
}
