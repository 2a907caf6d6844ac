package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A lightweight wrapper that decorate the W3C <em>Node List</em> DOM Object and add some utility
 * methods.
 * <p>
 * The returned object uses a memory snap-shot of the nodes rather than keeping references to the
 * original document.
 */
public class NodeListWrapper implements Serializable {

    /**
     * Allow Java serialization.
     */
    private static final long serialVersionUID = -440333749295788862L;

    // The snapshot of the wrapped DOM Node List.
    private final ArrayListNodeList arrayNodeList;

    // Use this variable to memoize the hashcode value.
    private int hashCode = -1;

    // Use this last toString() output.
    private String toString;

    // Flag that the NodeList is made of TextNode objects..
    private final boolean isAllText;

    /**
     * Creates an instance of NodeListWrapper form a W3C <em>Node List</em> DOM object.
     * 
     * @param nodeList
     */
    public NodeListWrapper(final NodeList nodeList, final DocParser parser) {
        // Check input.
        if (nodeList == null) {
            // The wrapper always holds a list, possibly empty, never null.
            throw new IllegalArgumentException("NodeList input can not be null");
        }
        // Keep a copy of the nodes, so later changes to the source DOM do not affect this wrapper.
        this.arrayNodeList = new ArrayListNodeList(nodeList, parser);
        // Now init the vector is All Text.
        this.isAllText = XMLUtils.isAllText(arrayNodeList);
    }

    /**
     * Append the content of the WrapperNodeList to the passed DOM Node. The nodes are cloned into the owner
     * document of the passed node; when all nodes are text a single text node is appended.
     * 
     * @param parent
     *            The parent XML node
     */
    public void appendTo(final Node parent) {
        // Check in input.
        if (parent != null) {
            final Document document = parent.getOwnerDocument();
            if ((arrayNodeList.getLength() > 0) && (document != null)) {
                if (isAllText) {
                    // All-text content is merged into one text node holding the concatenated text.
                    parent.appendChild(document.createTextNode(toString()));
                } else {
                    for (Node node : arrayNodeList) {
                        parent.appendChild(XMLUtils.cloneNode(node, document));
                    }
                }
            }
        }
    }

    /**
     * Replaces the passed node with the content of this wrapper.
     */
    public void replaceNode(final Node node) {
        // Check in input.
        if (node != null) {
            // The new content goes before the node in list order, and the node is then removed. It
            // is removed even when nothing was inserted.
            final Document document = node.getOwnerDocument();
            if ((arrayNodeList.getLength() > 0) && (document != null)) {
                if (isAllText) {
                    final Node parentNode = node.getParentNode();
                    final Text textNode = document.createTextNode(toString());
                    parentNode.insertBefore(textNode, node);
                } else {
                    // -- Deep clone.
                    // -- Insert before the node to be replaced.
                    for (Node n : arrayNodeList) {
                        node.getParentNode().insertBefore(XMLUtils.cloneNode(n, document), node);
                    }
                }
            }
            // Remove the replaceable node.
            XMLUtils.removeNode(node);
        }
    }

    /**
     * Provide this object with a "pseudo" equality method. Given this object was created from a
     * <em>W3C Object Node List</em> interface that does not provide this method we consider this object
     * equals to another *NodeListWrapper* if the components string value is the same.
     */
    @Override
    public boolean equals(final Object object) {
        boolean equals = false;
        // Check type.
        if (object instanceof NodeListWrapper) {
            // Check equality.
            final NodeListWrapper other = (NodeListWrapper) object;
            // Equality depends only on the serialized string, so wrappers built from different
            // node structures with the same output are equal.
            equals = this.toString().equals(other.toString());
        }
        return equals;
    }

    /**
     * Hash Code is defined using the underlying String hashcode generator function.
     */
    @Override
    public int hashCode() {
        // -1 marks "not computed". A string whose hash really is -1 is simply recomputed on each
        // call, with the same result.
        if (hashCode == -1) {
            hashCode = this.toString().hashCode();
        }
        return hashCode;
    }

    /**
     * This is the output serializer. If this Object represents text nodes, it extracts their String
     * Content, if not the string is made of the XML output of each node sub-tree.
     */
    @Override
    public String toString() {
        // Nodes that fail to serialize, or serialize to nothing, are left out, so the string can
        // cover fewer nodes than the list holds.
        if (toString == null) {
            if (isAllText) {
                toString = XMLUtils.asText(arrayNodeList);
            } else {
                if (!arrayNodeList.isEmpty()) {
                    final StringBuilder builder = new StringBuilder();
                    for (Node node : arrayNodeList) {
                        try {
                            String value = XMLUtils.nodeToString(node);
                            // Check value.
                            if (!Utils.isVoid(value)) {
                                builder.append(value);
                            }
                        } catch (Exception e) {
                            // Skip nodes that cannot be serialized.
                        }
                    }
                    // Finally.
                    String value = builder.toString();
                    if (!Utils.isVoid(value)) {
                        toString = value;
                    } else {
                        return "";
                    }
                }
            }
        }
        // Final check.
        if (Utils.isVoid(toString)) {
            toString = "";
        }
        return this.toString;
    }

    private Object writeReplace() {
        // Only the string form is written, and readResolve rebuilds the nodes from it. The cloned
        // DOM nodes are never serialized themselves.
        return new SerializedForm(isAllText, toString());
    }

    /**
     * Wrap again the state of the current <em>NodeListWrapper</em> Object and rebuild an Object using a
     * DocParser when deserialized.
     */
    public static class SerializedForm implements Serializable {

        /**
         * Allow Java serialization.
         */
        private static final long serialVersionUID = 1;

        private final boolean isAllText;
        private final String value;

        SerializedForm(final boolean isAllText, final String value) {
            this.isAllText = isAllText;
            this.value = value;
        }

        /**
         * Parse failures surface as InvalidObjectException, with the original exception kept as
         * the cause.
         */
        private Object readResolve() throws ObjectStreamException {
            try {
                final DocParser parser = parser();
                return new NodeListWrapper(toNodeList(parser), parser);
            } catch (SAXException | IOException e) {
                InvalidObjectException exception = new InvalidObjectException(String.format(
                        "Cannot rebuild NodeListWrapper from: %s.", value));
                exception.initCause(e);
                throw exception;
            }
        }

        private NodeList toNodeList(final DocParser parser) throws SAXException, IOException {
            // An empty text value yields a root with no children, so the rebuilt wrapper holds
            // zero nodes.
            if (isAllText) {
                final Document document = parser.newDocument();
                final Element root = document.createElement("dummy-root");
                document.appendChild(root);
                if (!Utils.isVoid(value)) {
                    root.appendChild(document.createTextNode(value));
                }
                return root.getChildNodes();
            } else {
                // The wrapper root lets several top-level nodes parse as one document. For
                // example, "<a/><b/>" rebuilds as two nodes.
                final Document document = parser.parse(new InputSource(new StringReader("<dummy-root>" + value
                        + "</dummy-root>")));
                return document.getDocumentElement().getChildNodes();
            }
        }

        /**
         * Uses a located DocParser when one exists, otherwise a new JAXPParser; missing roots are
         * passed as empty strings.
         */
        private static DocParser parser() {
            final DocParser parser = Utils.locate(DocParser.class);
            if (parser != null) {
                return parser;
            } else {
                final String efRoot = Utils.getEfRoot() != null ? Utils.getEfRoot() : "";
                final String efDataRoot = Utils.getEfDataRoot() != null ? Utils.getEfDataRoot() : "";
                return new JAXPParser(efRoot, efDataRoot);
            }
        }
    }

    /**
     * Simple <tt>ArrayList</tt> implementation that wraps a DOM Node List and implements a <tt>NodeList</tt>
     * interface. The nodes are cloned into a new DOM Document, giving the effect of a deep copy.
     */
    public static class ArrayListNodeList extends ArrayList<Node> implements NodeList, Serializable {

        /**
         * Allow Java serialization.
         */
        private static final long serialVersionUID = -1550797777650118878L;

        /**
         * Loads the nodes from the given passed node list.
         */
        ArrayListNodeList(final NodeList source, DocParser parser) {
            // Load all DOM Node into this array list.
            addChildren(source, parser);
        }

        /**
         * Every node is cloned into one fresh document, so the snapshot does not depend on the
         * source document.
         */
        private void addChildren(final NodeList source, DocParser parser) {
            final Document document = parser.newDocument();
            // Get the length of the list...
            final int length = source.getLength();
            // Iterate all the children
            for (int i = 0; i < length; i++) {
                // Snapshot based on a simple clone.
                add(XMLUtils.cloneNode(source.item(i), document));
            }
        }

        // ***** NodeList
        @Override
        public Node item(final int index) {
            return get(index);
        }

        @Override
        public int getLength() {
            return size();
        }
    }
}
