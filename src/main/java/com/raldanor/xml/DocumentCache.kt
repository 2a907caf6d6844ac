/*
 * Returns DOM documents by system ID; the clone variant returns a deep copy callers can modify
 * freely.
 */
package com.raldanor.xml

import org.w3c.dom.Document

interface DocumentCache {
    @Throws(DocumentCreateException::class)
    fun getDocument(systemID: String): Document

    @Throws(DocumentCreateException::class)
    fun getDocumentClone(systemID: String): Document = getDocument(systemID).cloneNode(true) as Document
}
