/*
 * Parses a SAX input source into a DOM Document.
 */
package com.raldanor.xml

import java.io.IOException
import org.w3c.dom.Document
import org.xml.sax.InputSource
import org.xml.sax.SAXException

interface DocParser {
    @Throws(SAXException::class, IOException::class)
    fun parse(source: InputSource): Document
}
