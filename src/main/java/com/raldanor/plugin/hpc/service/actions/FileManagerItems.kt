/*
 * Builds the JAXB root element items for a file-manager listing: directory attributes plus one
 * item child per spooler file, converted once at construction.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(namespace = "http://www.raldanor.com/2009/fm",name = "items")
@XmlType(factoryMethod = "createInstanceJAXB")
class FileManagerItems(@field:XmlAttribute private val vroot: String,
                       @field:XmlAttribute private val path: String,
                       @field:XmlAttribute(name = "sort-by") private val sortBy: String,
                       @field:XmlAttribute private val sorted: String = "true",
                       @field:XmlAttribute private val filtered: String = "false",
                       items: List<SpoolerFileInfo>) {

    @field:XmlElement(name = "item", namespace = "http://www.raldanor.com/2009/fm")
    private val fileManagerItems = items.map {
        val type = it.type.toString()
        // dropLast(6) cuts the last six characters of the timestamp text, and text of six
        // characters or fewer becomes empty.
        val modified = it.modified.toString().dropLast(6)
        FileManagerItem(type, modified, it.size, it.name)
    }

    //since there is no no-args constructor
    companion object {
        @JvmStatic
        private fun createInstanceJAXB(): FileManagerItems =
                TODO("implement it if you need unmarshalling")
    }
}
