/*
 * Looks up a stored template by the requested id, turns it into a JAXB Template, and marshals that
 * to an XML string. Each option is given a readable label built from its key.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import java.util.Locale
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

class TemplateInfoAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val template = env.storage().findTemplate(env.templateId())
        return Utils.marshalToXml(Template(template))
    }

    @XmlRootElement(namespace = "http://www.raldanor.com/2000/GRID", name = "template")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class Template(
        @XmlAttribute val id: String,
        @XmlAttribute val name: String,
        @field:XmlElement(name = "option", namespace = "http://www.raldanor.com/2000/GRID") val options: List<Option>
    ) {

        /**
         * Written as an attribute on every marshalled template; no constructor argument sets it.
         */
        @XmlAttribute
        private val type: String = "hpc"

        /**
         * Options keep their raw key as the name. For example, the key "maxWallTime" becomes "max
         * wall time" through camelToSpaces, and then "Max wall time" when its first character is
         * title-cased.
         */
        constructor(data: TemplateData) : this(data.id, data.name, data.options.map { (key, value) ->
            val label = key.camelToSpaces().replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(Locale.getDefault())
                else it.toString()
            }
            Option(key, label, value)
        })

        /**
         * The name and label are written as attributes and the value as the element's text.
         */
        data class Option(
            @XmlAttribute val name: String,
            @XmlAttribute val label: String,
            @XmlValue val value: String
        )

        companion object {

            fun String.camelToSpaces(): String {
                // A space is inserted before each capital letter that follows a letter or a digit
                // from 1 to 9, and then the whole string is lower-cased. For example, "URLPath"
                // becomes "u r l path".
                return "(?<=[a-zA-Z1-9])[A-Z]".toRegex().replace(this) { matchResult ->
                    " " + matchResult.value
                }.lowercase(Locale.ROOT)
            }

            // Factory required by JAXB; templates are only ever marshalled
            @JvmStatic
            private fun createInstanceJAXB(): Template = TODO("implement it if you need unmarshalling")
        }
    }
}
