/*
 * Builds an XML host list for one cluster, made of the cluster id, its ACL and its hosts. A blank
 * cluster id in the environment is replaced by retrieveFirstClusterId, and the private execute
 * turns a null id into placeholder output.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListHostsAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        return env.clusterId().let {
            if (it.isBlank()) retrieveFirstClusterId(env.storage()) else it
        }.let {
            execute(env, it).marshalToXml()
        }
    }

    private fun execute(env: HpcEnvironment, clusterId: String?): HostList {
        // A null cluster id falls back to the same default ACL: ALLOW with the single select entry
        // admin-only.
        val data = clusterId?.let{ env.clusterManager().describeCluster(it) }?.acl ?: AclData(AclData.AclPriority.ALLOW, listOf("admin-only")) // fallback when the cluster has no ACL
        val hosts = clusterId?.let{ env.clusterManager().listHosts(it) } ?: emptyList()
        // A null id is reported as "-" with an empty host list.
        return hostList(clusterId ?: "-", data, hosts)
    }

    private fun hostList(clusterId: String, acl: AclData, hosts: List<HostData>): HostList {
        return HostList( clusterId, acl, hosts )
    }
}
