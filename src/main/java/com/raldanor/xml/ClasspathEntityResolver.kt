package com.raldanor.xml

import java.io.IOException
import java.io.InputStream
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * The Class ClasspathEntityResolver loads DTD and XSD from classpath, the adopted
 * search strategies are:
 *
 *  * base on systemId get the last item in the path e.g.
 * a systemId ending in /dtd/product/1.0/configuration.dtd will become
 * configuration.dtd, then search configuration.dtd in the classpath
 *  * base on systemId get the last item in the path e.g.
 * a systemId ending in /dtd/product/1.0/configuration.dtd will become
 * configuration.dtd, then search /configuration.dtd in the classpath
 *
 */
class ClasspathEntityResolver : EntityResolver {
    /**
     * A null or blank systemId returns null, which under the SAX contract tells the parser to open
     * the systemId itself.
     */
    @Throws(IOException::class, SAXException::class)
    override fun resolveEntity(publicId: String?, systemId: String?): InputSource? =
            systemId?.takeUnless(String::isBlank)?.let { getInputSource(publicId, it) }

    /**
     * Both ids are kept on the InputSource, so relative references inside the loaded DTD/XSD still
     * resolve against the original systemId. The byte stream is null when no resource matches.
     */
    private fun getInputSource(publicId: String?, systemId: String): InputSource =
            InputSource(getResourceStream(systemId)).also {
                it.publicId = publicId
                it.systemId = systemId
            }

    private fun getResourceStream(systemId: String): InputStream? {
        // Only the last segment is looked up, e.g. ".../1.0/configuration.dtd" becomes
        // "configuration.dtd". A systemId without "/" is used whole. The name is tried first
        // relative to this class's package, then from the classpath root.
        val resource = systemId.substringAfterLast("/")
        return getResourceAsStream(resource) ?: getResourceAsStream("/$resource")
    }

    private fun getResourceAsStream(name: String): InputStream? =
            javaClass.getResourceAsStream(name)
}
