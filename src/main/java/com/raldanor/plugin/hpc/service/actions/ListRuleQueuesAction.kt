/*
 * Returns the marshalled queue list for a rule. The rule id is taken from the environment or, when
 * it is blank, from retrieveFirstRuleId on storage.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class ListRuleQueuesAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val ruleId = env.ruleId().ifBlank {
            retrieveFirstRuleId(env.storage())
        }

        return execute(env, ruleId)
    }

    private fun execute(env: HpcEnvironment, ruleId: String): String {
        val queues = env.clusterManager().listRuleQueues(ruleId)
        // The cluster id is read from the first queue only, so an empty queue list is labelled
        // "unknown".
        val clusterId = queues.firstOrNull()?.clusterId ?: "unknown"

        return Utils.marshalToXml(queueList(clusterId, queues))
    }

    private fun queueList(clusterId: String, queueList: List<QueueData>) = QueueList(clusterId, queueList)
}
