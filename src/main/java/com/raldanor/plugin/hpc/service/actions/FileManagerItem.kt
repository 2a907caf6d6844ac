/*
 * One file-manager entry; JAXB writes its four fields as XML attributes of the same names, through
 * the field-targeted annotations.
 */
package com.raldanor.plugin.hpc.service.actions

import javax.xml.bind.annotation.XmlAttribute

data class FileManagerItem(@field:XmlAttribute private val type: String,
                           @field:XmlAttribute private val modified: String,
                           @field:XmlAttribute private val size: String,
                           @field:XmlAttribute private val name: String)
