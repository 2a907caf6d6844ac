package com.raldanor.acl;

/**
 * Interface to highlight the concept of ACL element
 */
public interface ACLable {
    /**
     * Method called to return all the ACL connected to the object
     *
     * @return ApplyACLInfo[] Array of ACL connected to the ACLable Object
     */
    ApplyACLInfo[] applyACLInfo();
}
