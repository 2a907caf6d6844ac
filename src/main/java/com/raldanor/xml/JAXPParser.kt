/*
 * Parses an InputSource into a DOM Document with entity resolution and error handling plugged in.
 * The init block configures the factory once, and each parse call then builds a new
 * DocumentBuilder from it, attaches the error handler and resolver, and normalises the source's
 * system id through XMLUtils before parsing.
 */
package com.raldanor.xml

import com.raldanor.util.StringExpander
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import mu.KotlinLogging
import org.w3c.dom.Document
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

private val log = KotlinLogging.logger {}

class JAXPParser(val entityResolver: EntityResolver2, val factory: DocumentBuilderFactory, val errorHandler: ErrorHandler) : DocParser {

    /**
     * These settings change the factory instance passed in, so a factory shared with other code is
     * altered: entity references stay as nodes, namespaces and XInclude are processed, and no DTD
     * validation runs.
     */
    init {
        factory.setExpandEntityReferences(false)
        factory.setNamespaceAware(true)
        factory.setXIncludeAware(true)
        factory.setValidating(false)
    }

    /**
     * Falls back to a fresh default factory and a DefaultErrorLogger.
     */
    constructor(entityResolver: EntityResolver2) : this(entityResolver, DocumentBuilderFactory.newInstance(), DefaultErrorLogger())
    constructor(efRoot: String, efDataRoot: String, stringExpander: StringExpander) : this(JAXPEntityResolver(efRoot, efDataRoot, stringExpander))


    @Throws(SAXException::class, IOException::class)
    override fun parse(source: InputSource) : Document  {
        try {
            val builder = factory.newDocumentBuilder()
            builder.setErrorHandler(errorHandler)
            builder.setEntityResolver(entityResolver)

            // The caller's InputSource is mutated, and only when the normalised id is non-null.
            resolveSystemId(source.systemId)?.let{
                source.systemId = it
            }

            return builder.parse(source)
        } catch (pce: ParserConfigurationException) {
            log.error(pce) { "Unable to create document" }
            // Configuration errors are logged and rethrown as SAXException so callers only see the
            // two declared exception types.
            throw SAXException("Unable to create document",  pce)
        }
    }

    private fun resolveSystemId(systemId: String?) : String? {
     return XMLUtils.resolveSystemId(systemId)

    }
}
