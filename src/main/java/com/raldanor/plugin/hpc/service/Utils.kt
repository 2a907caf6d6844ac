/*
 * Serializes an object to indented XML text, creating a JAXBContext for its runtime class on every
 * call.
 */
package com.raldanor.plugin.hpc.service

import java.io.StringWriter

import javax.xml.bind.JAXBContext
import javax.xml.bind.Marshaller

object Utils {
  fun marshalToXml(value: Any): String {
    val context = JAXBContext.newInstance(value.javaClass)
    val sw = StringWriter()
    context.createMarshaller().apply {
      // Fragment mode drops the XML declaration header.
      setProperty(Marshaller.JAXB_FRAGMENT, true)
      setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true)
    }.marshal(value, sw)
    return sw.toString()
  }
}
