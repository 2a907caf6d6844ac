package com.raldanor.server.services;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.service.BaseActionInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ActionInfoImpl extends BaseActionInfo {
    private static final long serialVersionUID = -4076891280002435945L;
    private String            file;

    /**
     * Constructor.
     *
     * @param element
     *            an XML element containing the action-info data.
     * @param file
     *            the name of the service definition file that declares
     *            this action info.
     */
    ActionInfoImpl(final Element  element,
                   final String   file) {
        super(element);
        this.file = file;
        // Must follow the assignment of file, because the ACL info records file as its source.
        setApplyACLInfo(element);
    }

    /**
     * Default constructor.
     */
    ActionInfoImpl() {
        // Every base field is null, and file stays null as well.
        super(null, null, null, null, null);
    }

    /**
     * Returns the string representation of this object.
     *
     * @return the string representation of this object.
     */
    @Override
    public String toString() {
        return "ActionInfo["
                + "name=" + name()
                + ", command=" + command()
                + ", commandType=" + commandType()
                + ", context=" + context()
                + ", outputType=" + outputType()
                + ", encoding=" + encoding()
                + ", src=" + src()
                + ']';
    }

    /**
     * ACL info comes from the action's parent, and only when that parent is an element whose tag
     * ApplyACLInfo accepts. In every other case no ACL info is set.
     */
    private void setApplyACLInfo(final Element element) {
        Node parent = element.getParentNode();
        if (parent == null) {
            return;
        }
        if (parent.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) parent;
            if (!ApplyACLInfo.isACLable(e.getTagName())) {
                return;
            }
            ApplyACLInfo info = new ApplyACLInfo(e);
            info.setSource(file);
            setApplyACLInfo(new ApplyACLInfo[] { info });
        }
    }
}
