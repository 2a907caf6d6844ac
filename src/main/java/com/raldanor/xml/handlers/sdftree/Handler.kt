/*
 * Stream handler whose every connection is an SdfTreeURLConnection for the URL.
 */
package com.raldanor.xml.handlers.sdftree

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

open class Handler : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection = SdfTreeURLConnection(u)
}
