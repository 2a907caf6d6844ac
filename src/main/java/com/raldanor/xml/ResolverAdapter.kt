/*
 * Adapts a javax.xml.transform URIResolver to the SAX EntityResolver2 interface. Entity lookups
 * pass only the system id and base URI to the URIResolver and convert the returned Source with
 * SAXSource.sourceToInputSource. A TransformerException is unwrapped so SAX callers see a
 * SAXException or IOException, and getExternalSubset always returns null.
 */
package com.raldanor.xml

import java.io.IOException
import javax.xml.transform.Source
import javax.xml.transform.TransformerException
import javax.xml.transform.URIResolver
import javax.xml.transform.sax.SAXSource
import mu.KotlinLogging
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

private val log = KotlinLogging.logger {}

class ResolverAdapter(private val itsResolver: URIResolver) : EntityResolver2 {
    override fun getExternalSubset(name: String, baseURI: String?): InputSource? {
        return null
    }

    @Throws(SAXException::class, IOException::class)
    override fun resolveEntity(name: String?, publicId: String?, baseURI: String?, systemId: String?): InputSource? {
        try {
            // The entity name and public id are ignored; only systemId and baseURI reach the
            // URIResolver.
            val source = itsResolver.resolve(systemId, baseURI)
            if (source != null) {
                val inputSource = sourceToInputSource(source)
                // A Source that cannot be converted is logged and returned as null, so the parser
                // falls back to its default handling.
                if (inputSource == null) {
                    log.warn { "Could not convert <$source> to InputSource" }
                }
                return inputSource
            }
            return null
        } catch (e: TransformerException) {
            val cause = e.cause
            // A SAXException or IOException cause is rethrown unchanged to keep its type; any
            // other cause is wrapped together with the TransformerException itself.
            when (cause) {
                is SAXException -> {
                    throw cause
                }
                is IOException -> {
                    throw cause
                }
                else -> throw SAXException(e)
            }
        }
    }

    private fun sourceToInputSource(source: Source): InputSource? {
        return SAXSource.sourceToInputSource(source)
    }

    @Throws(SAXException::class, IOException::class)
    override fun resolveEntity(publicId: String, systemId: String): InputSource? {
        // Forwards with null name and base URI, so relative system ids reach the URIResolver
        // without a base.
        return resolveEntity(null,publicId, null, systemId)
    }
}
