/*
 * Loads a main file through DefaultDocumentCache and JAXPDocumentLoader and checks that both of
 * its XIncludes are replaced. One include has a relative href and the other an sdftree URL.
 * Setting java.protocol.handler.pkgs lets java.net.URL find the handler package for the sdftree
 * scheme. The SourceFactory reads each id straight from disk and never reports a change.
 */
package com.raldanor.xml

import com.raldanor.common.utils.sources.Source
import com.raldanor.common.utils.sources.SourceFactory
import com.raldanor.util.MapBasedStringExpander
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JAXPDocumentLoaderTest {
    @TempDir
    lateinit var root: File

    @Test
    fun includesFilesAndSdftreeFolders() {
        System.setProperty("java.protocol.handler.pkgs", "com.raldanor.xml.handlers")
        val tree = File(root, "WEBAPP/tree").apply { mkdirs() }
        File(tree, "t.xml").writeText("<t/>")
        File(root, "WEBAPP/main.xml").writeText("""<a xmlns:xi="http://www.w3.org/2001/XInclude">
            <xi:include href="tree/t.xml"/><xi:include href="sdftree://$tree"/></a>""")
        val files = SourceFactory { id ->
            object : Source {
                override fun wasModified() = false
                override fun getInputStream() = File(id).inputStream()
            }
        }
        val resolver = JAXPEntityResolver(root.path, "$root/data", MapBasedStringExpander(emptyMap()))

        val a = DefaultDocumentCache(JAXPDocumentLoader(resolver, files)).getDocument("$root/WEBAPP/main.xml").documentElement

        // getElementsByTagName walks the whole subtree, so the filter keeps only direct children
        // of a. The regex strips every attribute and the ef:name tags, so a folder that serializes
        // as <ef:folder …><ef:name>tree</ef:name><t/></ef:folder> compares as
        // <ef:folder>tree<t/></ef:folder>.
        assertEquals("<t/>|<ef:folder>tree<t/></ef:folder>", a.getElementsByTagName("*").run {
            List(length) { item(it) }.filter { it.parentNode == a }
        }.joinToString("|") { XMLUtils.nodeToString(it).replace(Regex(""" \S+="[^"]*"|<ef:name>|</ef:name>"""), "") })
    }
}
