/*
 * Turns DOM nodes into bytes or UTF-8 text, creates empty DOM documents, rewrites system IDs into
 * URI form, and offers namespace-aware element lookups. nodeToString decodes the output of
 * toByteArray, which fills an in-memory buffer through nodeToStream. Every serialization takes a
 * new Transformer from one TransformerFactory that all callers share.
 */
package com.raldanor.xml

import java.io.ByteArrayOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

object XMLUtils {

    private val transformerFactory = TransformerFactory.newInstance()

    fun resolveSystemId(systemId: String?): String? {
        return systemId?.run {
            replace('\\', '/')
        }?.run {
            if (indexOf("://") < 0 && !startsWith("file:")) {
                "file:$this"
            } else {
                this
            }
        }
    }

    /**
     * A null node gives an empty string, not null.
     */
    fun nodeToString(node: Node?, omitXmlDeclaration: Boolean = true): String = toByteArray(node, omitXmlDeclaration)
        ?.toString(Charsets.UTF_8)
        ?: ""

    private fun nodeToStream(node: Node, result: StreamResult, omitXmlDeclaration: Boolean) {
        transformerFactory().newTransformer().apply {
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, if (omitXmlDeclaration) "yes" else "no")
        }.transform(DOMSource(node), result)
    }

    /**
     * Null in gives null out. The whole serialization is held in memory before it is returned.
     */
    fun toByteArray(node: Node?, omitXmlDeclaration: Boolean): ByteArray? = node?.run {
        ByteArrayOutputStream().also { os ->
            nodeToStream(node, StreamResult(os), omitXmlDeclaration)
        }.toByteArray()
    }

    fun newDocument(): Document {
        val factory = DocumentBuilderFactory.newInstance()
        // setFeature throws ParserConfigurationException if the JAXP implementation does not
        // support this feature URI.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        return factory.newDocumentBuilder().newDocument()
    }

    private fun transformerFactory() = transformerFactory

    /**
     * getElementsByTagNameNS matches descendants at any depth in document order, not only direct
     * children.
     */
    fun Element.elements(namespace: String, localName: String): List<Element> {
        val nodes = getElementsByTagNameNS(namespace, localName)
        return List(nodes.length) { i -> nodes.item(i) as Element }
    }

    /**
     * Searches the whole document and returns the last match in document order, or null when there
     * is none.
     */
    fun Document.lastElement(namespace: String, localName: String): Element? {
        val nodes = getElementsByTagNameNS(namespace, localName)
        return if (nodes.length > 0) {
            nodes.item(nodes.length - 1) as Element
        } else {
            null
        }
    }

    /**
     * Walks up parentNode and skips non-element nodes such as the Document. The result is reversed
     * so it runs from the root down: for c in <a><b><c/></b></a> it gives [a, b].
     */
    fun Element.ancestorElements(predicate: (Element) -> Boolean = { true }): List<Element> {
        var ancestor = parentNode
        val result = mutableListOf<Element>()
        while (ancestor != null) {
            if (ancestor.nodeType == Node.ELEMENT_NODE && predicate(ancestor as Element)) {
                result += ancestor
            }
            ancestor = ancestor.parentNode
        }
        return result.reversed()
    }
}
