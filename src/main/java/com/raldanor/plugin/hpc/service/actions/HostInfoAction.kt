/*
 * Returns XML describing one host of a cluster: the cluster id comes from the environment or, when
 * blank, from retrieveFirstClusterId over storage, and the ACL and host data come from the cluster
 * manager.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class HostInfoAction : Action<String> {
    override fun execute(env: HpcEnvironment): String = env.run {
        return@run execute(env, clusterId().ifBlank { retrieveFirstClusterId(storage()) } )
    }

    /**
     * A null id yields an empty string and makes no cluster-manager calls.
     */
    private fun execute(env: HpcEnvironment, clusterId: String?): String = clusterId?.let {
        // we retrieve acl with the following API call at the moment
        val acl = env.clusterManager().describeCluster(clusterId).acl
        hostList(clusterId, acl, env.clusterManager().hostInfo(env.host(), clusterId)).marshalToXml()
    } ?: ""

    private fun hostList(clusterId: String, acl: AclData, hostInfo: HostData): HostList =
            HostList(
                    cluster = clusterId,
                    acl = acl,
                    hosts = listOf(hostInfo)
            )
}
