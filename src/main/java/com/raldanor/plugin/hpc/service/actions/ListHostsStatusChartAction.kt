/*
 * Builds the XML for a hosts status chart. The cluster id comes from the environment, or from
 * retrieveFirstClusterId on storage when it is blank. That cluster's ACL and hosts are read from
 * the cluster manager. The marshalled host list is then wrapped in an ef:output element together
 * with a stylesheet instruction under the environment's efRoot.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListHostsStatusChartAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId().ifBlank {
            retrieveFirstClusterId(env.storage())
        }

        return execute(env, clusterId)
    }

    private fun execute(env: HpcEnvironment, clusterId: String?): String {
        // With no cluster id at all, an empty ef:output element is returned and the cluster
        // manager is never called.
        if (clusterId == null)
            return """<ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'></ef:output>"""

        val clusterACL = env.clusterManager().describeCluster(clusterId).acl
        val hosts = env.clusterManager().listHosts(clusterId)

        return """
            <ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>
                ${hostList(clusterId, clusterACL, hosts).marshalToXml()}
                <?xml-stylesheet href='${env.efRoot()}/plugins/grid/lib/xsl/grid.list.hosts.chart.xsl' type='text/xsl'?>
            </ef:output>
        """.trimIndent()
    }

    private fun hostList(clusterId: String, acl: AclData, hosts: List<HostData>) = HostList(clusterId, acl, hosts)
}
