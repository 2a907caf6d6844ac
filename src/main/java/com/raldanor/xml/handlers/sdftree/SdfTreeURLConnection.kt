/*
 * Serves an sdftree URL as a generated XML folder document. The ef:folder root carries the
 * descriptor's id, hidden and optional class, then an ef:name, then one xi:include per child with
 * fallback text. connect does nothing, so each getInputStream call reads the directory again and
 * serializes a new document with its XML declaration.
 */
package com.raldanor.xml.handlers.sdftree

import com.raldanor.xml.XMLUtils
import com.raldanor.xml.document
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import org.w3c.dom.Document

class SdfTreeURLConnection(url: URL) : URLConnection(url) {

    override fun connect() {}

    override fun getInputStream(): InputStream {
        // The descriptor constructor throws IOException for a missing, non-directory or unreadable
        // path, and that error leaves getInputStream.
        val descriptor = url.descriptor()
        val doc = document(xmlUtils()) {
            root("http://www.raldanor.com/2000/RaldaNor", "ef:folder") {
                attribute("id", descriptor.id)
                attribute("hidden", descriptor.hidden)
                // The class attribute is written only when it is non-blank.
                descriptor.cssClass?.takeIf(String::isNotBlank)?.let {
                    attribute("class", it)
                }
                element("http://www.raldanor.com/2000/RaldaNor", "ef:name") { text(descriptor.name) }
                descriptor.children.forEach { child ->
                    element("http://www.w3.org/2001/XInclude", "xi:include") {
                        attribute("href", "${if (child.isFile) "file" else "sdftree"}://${child.absolutePath}")
                        element("http://www.w3.org/2001/XInclude", "xi:fallback") {
                            text("Unable to load automatically included ${if (child.isFile) "file" else "folder"}")
                        }
                    }
                }
            }
        }
        return doc.toByteArray()
    }

    /**
     * Passing false keeps the XML declaration. The result is non-null because the receiver is
     * non-null.
     */
    private fun Document.toByteArray(): ByteArrayInputStream = ByteArrayInputStream(xmlUtils().toByteArray(this, false))

    fun URL.descriptor() = SdfTreeDescriptor(url = this)

    private fun xmlUtils() = XMLUtils

    override fun getContentType(): String = "text/xml"
}
