package com.raldanor.xml

import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Receiver of the `document` DSL, building elements into [document]
 */
@DocumentTagMarker
class DocumentDsl(val document: Document) {
    /**
     * Declared inner so that nested elements are created by the enclosing document.
     */
    @DocumentTagMarker
    inner class ElementDsl(val element: Element) {

        /**
         * Add a new child element. `init()` is a function that will be
         * called to initialize the new element before it's passed to the outer element.
         */
        fun element(namespace: String?,
                    name: String,
                    init: ElementDsl.() -> Unit): ElementDsl =
                this@DocumentDsl.ElementDsl(this@DocumentDsl.element(namespace, name)).also {
                    // The child is filled by init before it is appended, so its attributes and
                    // children are already present when it joins the parent.
                    it.init()
                    element.appendChild(it.element)
                }


        /**
         * Add an attribute to the element
         */
        fun attribute(name: String, value: String) {
            element.setAttribute(name, value)
        }

        /**
         * Set the text content of the element
         */
        fun text(text: String) {
            element.textContent = text
        }
    }

    /**
     * Add a root element. `init()` is a function that will be
     * called to initialize the new element before it's appended to the document.
     */
    fun root(namespace: String? = null,
             name: String,
             init: ElementDsl.() -> Unit): ElementDsl =
            ElementDsl(element(namespace, name)).also {
                it.init()
                // DOM allows only one document element, so a second root call on the same document
                // fails.
                document.appendChild(it.element)
            }

    private fun element(namespace: String?, name: String): Element =
            if (namespace != null) {
                // With a namespace the element is namespace-aware, and name may carry a prefix
                // such as "x:item".
                document.createElementNS(namespace, name) ?: document.createElement(name)
            } else {
                document.createElement(name)
            }
}

/**
 * Create new document and call init() with DSL to fill the document
 */
fun document(utils: XMLUtils = XMLUtils, init: DocumentDsl.() -> Unit): Document =
        DocumentDsl(utils.newDocument())
                .also { it.init() }
                .document
