/*
 * Resolves entities by first asking the expand resolver and then, when a public id is present,
 * letting a classpath lookup replace that answer. The string-based constructor builds the expand
 * resolver as an ExpandResolver wrapped in a ResolverAdapter. getExternalSubset always returns
 * null, so no external subset is supplied.
 */
package com.raldanor.xml

import com.raldanor.util.StringExpander
import java.io.IOException
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

class JAXPEntityResolver(private val expandResolver: EntityResolver2) : EntityResolver2 {
    private val classpathResolver : EntityResolver = ClasspathEntityResolver()

    constructor(efRoot: String, efDataRoot: String, stringExpander: StringExpander): this(ResolverAdapter(ExpandResolver(efRoot, efDataRoot, stringExpander)))

    override fun getExternalSubset(name: String?, baseURI: String?): InputSource? {
        return null
    }

    @Throws(SAXException::class, IOException::class)
    override fun resolveEntity(name: String?, publicId: String?, baseURI: String?, systemId: String?): InputSource? {

        var result : InputSource? = expandResolver.resolveEntity(name, publicId, baseURI, systemId)

        // With a public id, a match on the classpath takes precedence over the expanded result
        publicId?.let {
            // The classpath lookup receives the expanded system id when expansion produced one,
            // otherwise the original; if it finds nothing, the expanded result, possibly null, is
            // kept.
            classpathResolver.resolveEntity(publicId, result?.systemId ?: systemId)?.let {
                result = it
            }
        }
        return result
    }

    @Throws(SAXException::class, IOException::class)
    override fun resolveEntity(publicId: String?, systemId: String): InputSource? {
       // Forwards with null name and base URI, so the expand resolver sees no base for relative
       // ids.
       return resolveEntity(null, publicId, null, systemId)
    }


}
