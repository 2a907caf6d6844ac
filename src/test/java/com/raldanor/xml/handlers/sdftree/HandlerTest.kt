/*
 * Opens an sdftree URL on a prepared folder and checks the XML it streams. The folder element
 * takes its id and class from .effolder and its name from .effolder's name line. Its XInclude
 * hrefs list the subfolder first, as an sdftree URL, and then the .xml files as file URLs in name
 * order. skip.xml, which matches .efignore, and notes.txt, which is not XML, are left out.
 */
package com.raldanor.xml.handlers.sdftree

import java.io.File
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element

class HandlerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun sdftreeUrlListsTheFolderAsXIncludes() {
        File(dir, ".effolder").writeText("name=Jobs\nid=jobs\nclass=big\n")
        File(dir, ".efignore").writeText("skip.*\n")
        listOf("b.xml", "a.xml", "skip.xml", "notes.txt").forEach { File(dir, it).writeText("<x/>") }
        File(dir, "sub").mkdir()

        // Passing the Handler to the URL constructor binds the sdftree scheme directly, without
        // the handler-package system property.
        val folder = URL(null, "sdftree://${dir.absolutePath}", Handler()).openStream().use {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(it)
        }.documentElement

        assertEquals(listOf("folder", "jobs", "big", "Jobs"), listOf(folder.localName, folder.getAttribute("id"),
            folder.getAttribute("class"), folder.getElementsByTagNameNS("*", "name").item(0).textContent))
        val includes = folder.getElementsByTagNameNS("http://www.w3.org/2001/XInclude", "include")
        assertEquals(listOf("sdftree://$dir/sub", "file://$dir/a.xml", "file://$dir/b.xml"),
            List(includes.length) { (includes.item(it) as Element).getAttribute("href") })
    }
}
