package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class SessionValue encapsulates a XML fragment without using a tag and
 * supports Object equality comparisons and it is serializable.
 */
public final class SessionValue implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -7085622999149652429L;

    /** The node list wrapper. */
    private final NodeListWrapper nodeListWrapper;

    /**
     * Instantiates a new session value.
     *
     * @param string
     *            the string
     */
    public SessionValue(final String string) {
        this(string, Utils.locate(DocParser.class));
    }

    /**
     * Instantiates a new session value.
     *
     * @param string
     *            the string
     * @param parser
     *            the parser
     */
    public SessionValue(final String string, final DocParser parser) {
        this(createNodeListFrom(string, parser), parser);
    }

    /**
     * Creates the node list from.
     *
     * @param string
     *            the string
     * @param parser
     *            the parser
     * @return the node list
     */
    private static NodeList createNodeListFrom(final String string,
            final DocParser parser) {
        // The check sits in this static helper because the constructor must call this(...) as its
        // first statement and cannot test the argument before that.
        if (string == null) {
            throw new IllegalArgumentException("Null string");
        }

        final Document document = parser.newDocument();
        // A Document cannot hold a text node directly, so a throwaway root element is needed to
        // carry the text.
        final Element root = document.createElement("dummy-root");
        document.appendChild(root);
        // The string goes in as a single text node and is not parsed, so markup characters in it
        // stay plain characters rather than becoming elements.
        root.appendChild(document.createTextNode(string));
        return root.getChildNodes();
    }

    /**
     * Instantiates a new session value.
     *
     * @param nodeList
     *            the node list
     */
    public SessionValue(final NodeList nodeList) {
        this(nodeList, Utils.locate(DocParser.class));
    }

    /**
     * Instantiates a new session value.
     *
     * @param nodeList
     *            the node list
     * @param parser
     *            the parser
     */
    public SessionValue(final NodeList nodeList, final DocParser parser) {

        this.nodeListWrapper = new NodeListWrapper(nodeList, parser);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.nodeListWrapper.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // A null argument fails instanceof and returns false. Equality and hashCode both come from
        // the wrapper, so they stay consistent with each other only as long as the wrapper's own
        // methods are.
        if (obj instanceof SessionValue) {
            final SessionValue value = (SessionValue) obj;
            return this.nodeListWrapper.equals(value.nodeListWrapper);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.nodeListWrapper.hashCode();
    }

    /**
     * Append to.
     *
     * @param parent
     *            the parent
     */
    public void appendTo(final Node parent) {
        this.nodeListWrapper.appendTo(parent);
    }

    /**
     * Replace node.
     *
     * @param node
     *            the node
     */
    public void replaceNode(final Node node) {
        this.nodeListWrapper.replaceNode(node);
    }

}
