/*
 * Publishes every stored cluster template as a cluster rule. listRules maps each template id to
 * its name and a fixed admin-only ACL. rule(id) builds a ClusterRule whose cluster is scheduled
 * for creation from that template id and whose queues are read by parsing the template.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.clustermanager.TemplateParser
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterTemplateParser
import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.TemplateData

class TemplateRules(val container: PluginContainer) : RuleFactory {

    /**
     * Keys are template ids, so if two templates share an id, associate keeps only the last one.
     */
    override fun listRules(): Map<String, Pair<String, AclData>> {
        return container.storage().listTemplates().associate {
            it.id to (it.name to AclData(
                priority = AclData.AclPriority.ALLOW,
                select = listOf("allow-to[applications:admin]", "admin-only"))
            )
        }
    }

    override fun rule(ruleId: String): ClusterRule {
        return object : ClusterRule {

            override fun findCluster(container: PluginContainer): ClusterData {
                // The rule id is the template id, passed with an empty parameter map.
                return container.clusterManager().scheduleClusterForCreation(ruleId, mapOf())
            }

            override fun listHosts(): List<HostData> = mutableListOf()

            /**
             * The template is looked up and parsed again on every call. This throws when no parser
             * accepts it.
             */
            override fun listQueues(): List<QueueData> = parseTemplate(container.storage().findTemplate(ruleId))
                .templateInfo.queues
                .map { QueueData(it, "-", "-", 0, 0, 0, 0 ) }

            override fun acl(): AclData = AclData(
                priority = AclData.AclPriority.ALLOW,
                select = listOf("allow-to[applications:admin]", "admin-only")
            )

        }
    }

    private fun templateParsers(): List<TemplateParser<*>> = listOf(ParallelClusterTemplateParser)

    /**
     * Parsers are tried in list order and the first that accepts wins; if none accepts, a generic
     * Exception naming the template's id and name is thrown.
     */
    private fun parseTemplate(template: TemplateData): ClusterTemplate {
        return templateParsers()
            .firstOrNull { it.accept(template) }
            ?.parse(template) ?: throw Exception("No parser found for Template[id=${template.id}, name=${template.name}]")
    }

}
