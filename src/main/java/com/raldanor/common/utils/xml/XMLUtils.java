package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class XMLUtils {
    // Output methods
    static final String HTML = "html";
    static final String XHTML = "xhtml";
    static final String XML = "xml";
    static final String TEXT = "text";

    public static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";
    public static final String EF_NS_ATTRIBUTE = "xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"";

    private static TransformerFactory factory;

    private static TransformerFactory transformerFactory() {
        // Lazily created, without synchronization
        if (factory == null) {
            factory = TransformerFactory.newInstance();
        }
        return factory;
    }

    // Utility class
    private XMLUtils() {
        // hidden constructor
    }

    public static Node cloneNode(final Node node, final Document document) {

        Node cloned = node;

        if (node != null && document != null) {
            // importNode makes a deep copy and leaves the source untouched. A null node or
            // document returns the input itself.
            cloned = document.importNode(node, true);
        }
        return cloned;
    }

    public static String findMediaType(final String method) {
        String findMediaType = "text/html";
        // Null or void maps to text/html. Any unrecognised method, such as "json", also falls
        // through to the initial text/html.
        if (Utils.isVoid(method) || method.equalsIgnoreCase(HTML)) {
            findMediaType = "text/html";
        } else if (method.equalsIgnoreCase(XHTML)) {
            findMediaType = "application/xhtml+xml";
        } else if (method.equalsIgnoreCase(XML)) {
            findMediaType = "text/xml";
        } else if (method.equalsIgnoreCase(TEXT)) {
            findMediaType = "text/plain";
        }
        return findMediaType;
    }

    public static InputSource resolveSystemId(final InputSource is) {
        // The InputSource must not be null. If its system id is null, it is returned unchanged.
        final String systemId = resolveSystemId(is.getSystemId());
        if (systemId != null) {
            is.setSystemId(systemId);
        }
        return is;
    }

    public static String resolveSystemId(final String systemId) {
        String resolved = null;
        if (systemId != null) {
            // Backslashes become slashes, and a value with no scheme gets a "file:" prefix. For
            // example, "C:\xsl\a.xsl" becomes "file:C:/xsl/a.xsl". A null value stays null.
            resolved = systemId.replace('\\', '/');
            if (!resolved.contains("://") && !resolved.startsWith("file:")) {
                resolved = "file:" + resolved;
            }
        }
        return resolved;
    }

    public static void serializeDocument(final Document document,
            final File target) throws TransformerException, IOException {
        // A new Transformer is built for each call because Transformer instances are not
        // thread-safe; only the factory is shared.
        final Transformer transformer = transformerFactory().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // INDENT alone does not set the width. This Apache-style key asks for 4 spaces, and
        // transformers that do not know it may ignore it.
        transformer.setOutputProperty(
                "{http://xml.apache.org/xslt}indent-amount", "4");
        final DOMSource source = new DOMSource(document);
        final StreamResult streamResult = new StreamResult(target);
        transformer.transform(source, streamResult);
    }

    public static String nodeListToString(final NodeList root)
            throws TransformerException, IOException {
        String nodeListToString = "";
        if (root != null) {
            final Transformer transformer = transformerFactory()
                    .newTransformer();
            // Get rid of xml declaration in case we deal
            // with generated documents
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                    "yes");

            // Closing a StringWriter has no effect, so the writer's content can still be read
            // afterwards.
            try (final StringWriter sw = new StringWriter()) {
                final int len = root.getLength();
                // Each item is serialized on its own into the same writer, and the results are
                // concatenated with no separator.
                for (int i = 0; i < len; i++) {
                    transformer.transform(new DOMSource(root.item(i)),
                            new StreamResult(sw));
                }
                nodeListToString = sw.toString();
            }
        }
        return nodeListToString;
    }

    public static String nodeToString(final Node root)
            throws TransformerException, IOException {
        String nodeToString = "";
        if (root != null) {
            final Transformer transformer = transformerFactory()
                    .newTransformer();
            // Get rid of xml declaration in case we deal
            // with generated documents
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                    "yes");

            try (final StringWriter sw = new StringWriter()) {
                transformer.transform(new DOMSource(root),
                        new StreamResult(sw));
                nodeToString = sw.toString();
            }
        }
        return nodeToString;
    }

    public static String documentToString(final Document doc)
            throws TransformerException, IOException {
        String documentToString = "";
        if (doc != null) {
            final Transformer transformer = transformerFactory()
                    .newTransformer();
            // Unlike the node methods, this keeps the XML declaration in the output.
            try (final StringWriter sw = new StringWriter()) {
                transformer.transform(new DOMSource(doc), new StreamResult(sw));
                documentToString = sw.toString();
            }
        }
        return documentToString;
    }

    /**
     * Concatenates the text content of the nodes in the list, skipping the
     * void ones.
     *
     * @param nodeList
     *            the node list
     * @return the text
     */
    public static String asText(final NodeList nodeList) {
        return asText(nodeList, "");
    }

    /**
     * Concatenates the text content of the nodes in the list, skipping the
     * void ones and separating the others with the delimiter.
     *
     * @param nodeList
     *            the node list
     * @param delimiter
     *            the delimiter
     * @return the text
     */
    public static String asText(final NodeList nodeList,
            final String delimiter) {
        final StringBuilder builder = new StringBuilder();
        if (nodeList != null) {
            String toAppend = "";
            final int length = nodeList.getLength();
            for (int k = 0; k < length; k++) {
                final Node node = nodeList.item(k);
                final String text = node.getTextContent();
                if (!Utils.isVoid(text)) {
                    // The delimiter goes only between non-void texts. With texts A, (void), B and
                    // "," the result is "A,B", with no leading, trailing or doubled delimiter.
                    builder.append(toAppend).append(text);
                    toAppend = delimiter;
                }
            }
        }
        return builder.toString();
    }

    /**
     * Checks if all the nodes in the list (not their children) are text or
     * CDATA nodes.
     *
     * @param nodeList
     *            the node list
     * @return true, if is all text
     */
    public static boolean isAllText(final NodeList nodeList) {
        // A null list gives false, while an empty list gives true because there is no node to
        // disprove it.
        boolean isAllText = nodeList != null;
        if (nodeList != null) {
            final int length = nodeList.getLength();
            for (int i = 0; i < length && isAllText; i++) {
                final Node node = nodeList.item(i);
                final int type = node.getNodeType();
                if (type != Node.CDATA_SECTION_NODE
                        && type != Node.TEXT_NODE) {
                    isAllText = false;
                }
            }
        }
        return isAllText;
    }

    public static String findMethod(final String mediaType) {
        // This is the inverse of findMediaType for the four known types; any other media type maps
        // to html.
        String method = HTML;
        if (Utils.isVoid(mediaType)
                || "text/html".equalsIgnoreCase(mediaType)) {
            method = HTML;
        } else if (mediaType
                .equalsIgnoreCase("application/xhtml+xml")) {
            method = XHTML;
        } else if (mediaType.equalsIgnoreCase("text/xml")) {
            method = XML;
        } else if (mediaType.equalsIgnoreCase("text/plain")) {
            method = TEXT;
        }
        return method;
    }

    /**
     * Fetch the value of the specified attribute from the specified element as
     * an integer.
     *
     * @param element
     *            the element to be examined
     * @param attr
     *            the attribute whose value is to be extracted
     * @param defaultValue
     *            The default value to be used if no attribute is found
     * @param log
     *            the log
     * @return The attribute value as an int
     */
    public static int getAttributeAsInt(final Element element,
            final String attr, final int defaultValue, final Log log) {
        if (element == null) {
            throw new IllegalArgumentException("Null element");
        }
        if (Utils.isVoid(attr)) {
            throw new IllegalArgumentException(
                    "Null or empty attribute name");
        }

        int ret = defaultValue;

        // For a missing attribute the DOM returns an empty string, not null. The void check below
        // is what sends that case to the default.
        final String value = element.getAttribute(attr);

        if (!Utils.isVoid(value)) {
            try {
                // Leading or trailing spaces and out-of-range values such as "3000000000" throw
                // here, so the default is kept and a warning is logged.
                ret = Integer.parseInt(value);
            } catch (final NumberFormatException e) {
                if (log != null) {
                    log.warn("Element (" + element.getTagName()
                            + ") has an invalid attribute (" + attr
                            + "), using default value (" + defaultValue
                            + ").", e);
                }
            }

        } else if (log != null && log.isDebugEnabled()) {
            log.debug("Element (" + element.getTagName()
                    + ") has no attribute (" + attr
                    + "), using default value (" + defaultValue + ").");
        }

        return ret;
    }

    /**
     * Fetch the value of the specified attribute from the specified element as
     * an boolean.
     *
     * @param element
     *            the element to be examined
     * @param attr
     *            the attribute whose value is to be extracted
     * @param defaultValue
     *            The default value to be used if no attribute is found
     * @param log
     *            the log
     * @return The attribute value as an boolean
     */
    public static boolean getAttributeAsBoolean(final Element element,
            final String attr, final boolean defaultValue, final Log log) {
        if (element == null) {
            throw new IllegalArgumentException("Null element");
        }
        if (Utils.isVoid(attr)) {
            throw new IllegalArgumentException(
                    "Null or empty attribute name");
        }

        boolean ret = defaultValue;

        final String value = element.getAttribute(attr);

        if (!Utils.isVoid(value)) {
            // When the attribute is present, its value alone decides the result, and defaultValue
            // is ignored.
            ret = Utils.isTrue(value);
        } else if (log != null && log.isDebugEnabled()) {
            log.debug("Element (" + element.getTagName()
                    + ") has no attribute (" + attr
                    + "), using default value (" + defaultValue + ").");
        }
        return ret;
    }

    /**
     * Gets the first descendant element matching the tag name in the
     * specified element.
     *
     * @param element
     *            . It cannot be null
     * @param tagName
     *            the tag name
     * @return The first element in the item list matching the tag name if
     *         there is any, null otherwise.
     */
    public static Element getFirstChildElementByTagName(
            final Element element, final String tagName) {
        // This searches all descendants in document order, not just direct children, and never the
        // element itself. Prefixed names such as "ef:title" must match literally.
        final NodeList elementList = element.getElementsByTagName(tagName);
        Element result = null;
        if (elementList.getLength() > 0) {
            result = (Element) elementList.item(0);
        }
        return result;
    }

    /**
     * Gets the first element matching the tag name in the specified element
     * or document fragment, including the element itself.
     *
     * @param node
     *            . It cannot be null
     * @param tagName
     *            the tag name
     * @return The first element matching the tag name if there is any, null
     *         otherwise.
     */
    public static Element getFirstElementByTagName(final Node node,
            final String tagName) {
        Element result = null;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (((Element) node).getTagName().equals(tagName)) {
                result = (Element) node;
            } else {
                result = getFirstChildElementByTagName((Element) node, tagName);
            }
        } else if (node.getNodeType() == Document.DOCUMENT_FRAGMENT_NODE) {
            final NodeList childNodes = node.getChildNodes();
            final int length = childNodes.getLength();
            for (int i = 0; i < length; i++) {
                result = getFirstElementByTagName(childNodes.item(i), tagName);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    public static void replaceNodeWithResultChildren(final Node node,
            final Node result) {
        final Node parentNode = node.getParentNode();
        final Document document = node.getOwnerDocument();
        if (result != null) {
            // When result has a direct ef:output child, only that child's children are inserted,
            // and any siblings of ef:output are dropped.
            Node output = findOutputNode(result);
            final NodeList children = output != null
                    ? output.getChildNodes()
                    : result.getChildNodes();
            // Insert children
            final int length = children.getLength();
            for (int i = 0; i < length; i++) {
                // Each clone is inserted before the original node, so the children keep their
                // order. Importing into the target document is needed because the DOM rejects
                // nodes owned by another document.
                parentNode.insertBefore(cloneNode(children.item(i), document),
                        node);
            }
        }
        // The node is removed even when result is null, so a null result just deletes it. The node
        // must have a parent; otherwise parentNode is null and this throws a NullPointerException.
        parentNode.removeChild(node);
    }

    public static void replaceNodeWithNode(final Node node,
            final Node newNode) {
        final Node parentNode = node.getParentNode();
        final Document document = node.getOwnerDocument();
        if (newNode != null) {
            parentNode
                    .insertBefore(cloneNode(newNode, document), node);
        }
        parentNode.removeChild(node);
    }

    public static Node removeNode(final Node node) {
        final Node parentNode = node.getParentNode();
        // The node must have a parent. The return value is the detached node.
        return parentNode.removeChild(node);
    }

    private static Node findOutputNode(final Node result) {
        final NodeList children = result.getChildNodes();
        final int length = children.getLength();
        for (int i = 0; i < length; i++) {
            final Node node = children.item(i);
            // This matches the literal qualified name, so the prefix must be "ef". The namespace
            // URI is not checked, and only direct children are searched.
            if ("ef:output".equals(node.getNodeName())) {
                return node;
            }
        }
        return null;
    }

    public static Comment createCommentNode(final String string) {
        final Document document = Utils.locate(DocParser.class).newDocument();
        final Comment comment = document.createComment(string);
        // The comment is returned still attached, with its parent being the ef:output element in a
        // fresh document. Callers inserting it elsewhere must import it first.
        final Element output = document.createElementNS(EF_NS, "ef:output");
        document.appendChild(output);
        output.appendChild(comment);
        return comment;
    }

    public static String getEfErrorMessage(final Node data) {
        final StringBuilder sb = new StringBuilder();
        final Element efError = getFirstElementByTagName(data, "ef:error");
        if (efError != null) {
            final Element efTitle = getFirstChildElementByTagName(efError,
                    "ef:title");
            if (efTitle != null) {
                // The title is followed by a space. The final trim removes that space when there
                // is no message, so a title of "Failure" alone gives "Failure". With no ef:error
                // element the result is "".
                sb.append(String.format("%s ", efTitle.getTextContent()));
            }
            final Element efMessage = getFirstChildElementByTagName(efError,
                    "ef:message");
            if (efMessage != null) {
                sb.append(efMessage.getTextContent());
            }
        }
        return sb.toString().trim();
    }

    public static Document createDocument() {
        return Utils.locate(DocParser.class).newDocument();
    }
}
