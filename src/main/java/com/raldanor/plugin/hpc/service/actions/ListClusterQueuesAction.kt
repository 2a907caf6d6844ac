/*
 * Returns the queues of a cluster as marshalled XML. A blank cluster id is replaced by "-", which
 * is both sent to listClusterQueues and stored in the QueueList.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListClusterQueuesAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId().ifBlank { "-" }
        return queueList(env, clusterId).marshalToXml()
    }

    private fun queueList(env: HpcEnvironment, clusterId: String): QueueList {
        return QueueList(clusterId, env.clusterManager().listClusterQueues(clusterId))
    }
}
