/*
 * Caches parsed DOM documents by system ID. Each cached entry is asked whether it has changed, and
 * the loader reloads it when it has or when no entry exists yet.
 */
package com.raldanor.xml

import java.util.concurrent.ConcurrentHashMap
import mu.KotlinLogging
import org.w3c.dom.Document

private val log = KotlinLogging.logger {}

class DefaultDocumentCache(private val loader: DocumentLoader<out DocumentEntry>) : DocumentCache {
    private val cache = ConcurrentHashMap<String, DocumentEntry>()

    /**
     * computeIfPresent yields null for a missing ID, which passes the call on to computeIfAbsent.
     * An exception from the loader leaves the map unchanged.
     */
    @Throws(DocumentCreateException::class)
    override fun getDocument(systemId: String): Document =
            (cache.computeIfPresent(systemId) { _, current ->
                if (current.hasChanged()) {
                    loader.loadDocument(systemId)
                } else {
                    current
                }
            } ?: cache.computeIfAbsent(systemId) {
                loader.loadDocument(it)
            }).document()

    interface DocumentEntry {
        fun hasChanged(): Boolean
        fun document(): Document
    }

    interface DocumentLoader<DE : DocumentEntry> {
        @Throws(DocumentCreateException::class)
        fun loadDocument(systemId: String): DE
    }

}
