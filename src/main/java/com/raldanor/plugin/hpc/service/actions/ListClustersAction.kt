/*
 * Lists every cluster known to the environment's cluster manager, wraps the list in ClusterList
 * and returns it marshalled to XML.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class ListClustersAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        return env.clusterManager().listClusters().let {
            // This return leaves execute directly, so the value of the let block is never used.
            return Utils.marshalToXml(clusterList(it) )
        }
    }

    private fun clusterList(clusterDataList: List<ClusterData>): ClusterList {
        return ClusterList(clusterDataList)
    }
}
