/*
 * Returns every template from the cluster manager as a marshalled template-list element in the
 * GRID namespace. TemplateList turns each TemplateInfo into a Template carrying its id, its name
 * and its queues joined into one attribute. Both the list and each template carry a fixed type
 * attribute of "hpc".
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.TemplateInfo
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

class ListTemplatesAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        return Utils.marshalToXml(TemplateList(env.clusterManager().listTemplates()))
    }

    @XmlRootElement(name = "template-list", namespace = "http://www.raldanor.com/2000/GRID")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class TemplateList(templates: List<TemplateInfo>) {
        /**
         * joinToString with its defaults separates entries by ", ", so queues q1 and q2 become
         * "q1, q2". A template with no queues gets an empty queues attribute.
         */
        @XmlElement(name = "template", namespace = "http://www.raldanor.com/2000/GRID")
        private val templates = templates.map { Template(
                id =  it.id,
                name = it.name,
                queues = it.queues.joinToString()
        ) }

        @field:XmlAttribute
        private val type = "hpc"

        class Template(@field:XmlAttribute val id: String,
                       @field:XmlAttribute val name: String,
                       @field:XmlAttribute val queues: String) {
            @field:XmlAttribute
            private val type = "hpc"
        }

        companion object {
            @JvmStatic
            private fun createInstanceJAXB():TemplateList = TODO("implement it if you need unmarshalling")
        }
    }
}
