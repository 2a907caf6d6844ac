/*
 * Serializable, ACLable pair exposing an attribute name and its value.
 */
package com.raldanor.common.service;

import com.raldanor.acl.ACLable;

import java.io.Serializable;

public interface MetadataInfo
        extends Serializable, ACLable{
    String attribute();
    String value();
}
