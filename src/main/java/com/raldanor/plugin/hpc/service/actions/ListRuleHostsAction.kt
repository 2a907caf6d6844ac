/*
 * Returns the marshalled host list for a rule. The rule id is taken from the environment or, when
 * it is blank, from retrieveFirstRuleId on storage.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListRuleHostsAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val ruleId = env.ruleId().ifBlank {
            retrieveFirstRuleId(env.storage())
        }

        return execute(env, ruleId)
    }

    private fun execute(env: HpcEnvironment, ruleId: String): String {
        val hosts = env.clusterManager().listRuleHosts(ruleId)
        // The cluster comes from the first host. An empty host list gives cluster id "unknown" and
        // a fixed ALLOW ACL for "admin-only" instead of a cluster lookup.
        val clusterId = hosts.firstOrNull()?.clusterId
        val clusterACL = clusterId?.let { env.clusterManager().describeCluster(it).acl }
            ?: AclData(AclData.AclPriority.ALLOW, listOf("admin-only"))

        return hostList(clusterId ?: "unknown", clusterACL, hosts).marshalToXml()
    }

    private fun hostList(clusterId: String, clusterACL: AclData, hostList: List<HostData>) = HostList(clusterId, clusterACL, hostList)
}
