/*
 * Fetches the cluster rules from the environment's cluster manager and returns them as an XML
 * string, marshalled through the JAXB-annotated ListRules wrapper. Each map entry is keyed by rule
 * id and becomes one apply-acl element that holds a nested cluster element. The wrapper is built
 * only for output, since its JAXB factory method throws.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import kotlin.jvm.JvmStatic

class ListClusterRulesAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        return env.clusterManager().listClusterRules().let {
            Utils.marshalToXml(ListRules(it))
        }
    }

    @XmlRootElement(name="grid:cluster-rule-list")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class ListRules(rules: Map<String, Pair<String, AclData>>) {
        data class Rule (
            @XmlAttribute val type: String = "hpc",
            @XmlAttribute val id: String,
            @XmlAttribute val name: String
        )
        data class ApplyACL(
            @XmlAttribute val priority: String,
            @XmlAttribute val select: String,
            @field:XmlElement(name="cluster", namespace = "http://www.raldanor.com/2000/GRID") val rule: Rule
        )
        @XmlElement(name="apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor")
        private val acl = rules.map {
            /**
             * Example: the entry "r1" mapped to ("Main", AclData with priority ALLOW and select
             * [a, b]) gives priority "allow", select "a, b", and a Rule with type "hpc", id "r1"
             * and name "Main".
             */
            ApplyACL(it.value.second.priority.name.lowercase(), it.value.second.select.joinToString(), Rule(id=it.key, name= it.value.first))
        }
        companion object {
            @JvmStatic private fun createInstanceJAXB(): ListRules { TODO("implement it if you need unmarshalling") }
        }
    }
}
