package com.ef;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers for the scriptlets; the work is handed on to
 * {@link com.raldanor.common.utils.xml.XMLUtils} and to the portal's {@link DocParser}.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * @return the first element with the tag name in the node (a document, an element or a fragment),
     *         the node itself included; null if there is none
     */
    public static Element getFirstElementByTagName(final Node node, final String tagName) {
        // A Document is replaced by its root element before the search, so documents and elements
        // are searched alike.
        return com.raldanor.common.utils.xml.XMLUtils.getFirstElementByTagName(
                node instanceof Document ? ((Document) node).getDocumentElement() : node, tagName);
    }

    /**
     * @return the text of the {@code ef:output} element of a service result, empty if it has none
     */
    public static String getEfOutputText(final Node result) {
        final Element output = getFirstElementByTagName(result, "ef:output");
        // A missing ef:output and an empty one both give an empty string, so callers cannot tell
        // them apart.
        return output != null ? output.getTextContent() : "";
    }

    public static Document parseAsDocument(final File file) throws SAXException, IOException {
        // The file is given as a URI system id, so the located DocParser opens it itself.
        return Utils.locate(DocParser.class).parse(new InputSource(file.toURI().toString()));
    }

    /**
     * Creates an {@code ef:} element holding the text, as the root of a new document.
     */
    static Element createEfElement(final String tagName, final String text) {
        final Document document = com.raldanor.common.utils.xml.XMLUtils.createDocument();
        // Created in the EF namespace, so the ef: prefix of tagName is bound to it.
        final Element element = document.createElementNS(com.raldanor.common.utils.xml.XMLUtils.EF_NS, tagName);
        element.setTextContent(text);
        // The element becomes the document root, and its owner document holds nothing else.
        document.appendChild(element);
        return element;
    }

    static String toXMLString(final Node node) {
        try {
            return com.raldanor.common.utils.xml.XMLUtils.nodeToString(node);
        } catch (TransformerException | IOException e) {
            // Serialization failures become unchecked, so toXMLString and the toString methods
            // built on it need no throws clause.
            throw new IllegalStateException("Unable to write " + node.getNodeName(), e);
        }
    }
}
