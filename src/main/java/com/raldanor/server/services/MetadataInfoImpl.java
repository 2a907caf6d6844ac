/*
 * Holds one metadata entry read from an XML element: its attribute name, its text value and, when
 * the enclosing element accepts ACLs, an ACL record whose source is the given file. Equality and
 * hashing use only the attribute name. Two entries with the same name and different values
 * therefore count as equal, which is how duplicates can be spotted.
 */
package com.raldanor.server.services;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.service.MetadataInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class MetadataInfoImpl implements MetadataInfo {

    private final String          attribute;

    private String                file;

    private ApplyACLInfo[]        infos;

    private String                value;

    private MetadataInfoImpl(String attribute) {
        this.attribute = attribute;
    }

    MetadataInfoImpl(Element e, String file) {
        this(e.getAttribute("attribute"));
        // file must be assigned before setApplyACLInfo runs, because the ACL record takes it as
        // its source.
        this.file = file;
        value = getText(e);
        setApplyACLInfo(e);
    }

    @Override
    public ApplyACLInfo[] applyACLInfo() {
        return infos;
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object object) {
        boolean equals = false;
        if (object instanceof MetadataInfo) {
            MetadataInfo other = (MetadataInfo) object;
            equals = attribute().equals(other.attribute());
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return attribute().hashCode();
    }

    @Override
    public String attribute() {
        return attribute;
    }

    @Override
    public String toString() {
        return "MetadataInfo[attribute=" + attribute() + ", value=" + value() + "]";
    }

    /**
     * An element has a null node value, so the search descends through first children. For <m
     * attribute="x">hi</m> it returns "hi"; an element with no children gives null.
     */
    private static String getText(Node node) {
        String text = null;
        if (node != null) {
            text = node.getNodeValue();
            if (text == null) {
                text = getText(node.getFirstChild());
            }
        }
        return text;
    }

    private void setApplyACLInfo(Element e) {

        // let's try with e's parent

        Node parent = e.getParentNode();
        // infos stays null unless the direct parent is an element whose tag name is ACL-able.
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {

            Element ep = (Element) parent;
            if (ApplyACLInfo.isACLable(ep.getTagName())) {
                ApplyACLInfo info = new ApplyACLInfo(ep);
                info.setSource(file);
                infos = new ApplyACLInfo[] { info };
            }
        }
    }
}
