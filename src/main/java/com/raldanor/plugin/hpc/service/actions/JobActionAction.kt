package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

/**
 * Executes job action for the specified jobs and applications
 */
class JobActionAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        // A blank cluster id falls back to the first stored cluster; if none is found, the result
        // is an empty string.
        val clusterId = env.clusterId().ifBlank { retrieveFirstClusterId(env.storage()) }
        return clusterId?.let {
            execute(env, it)
        } ?: ""
    }

    fun execute(env: HpcEnvironment, clusterId: String): String {
        val jobAction = JobAction.valueOf(env.actionName().uppercase())
        val (applications, jobs) = env.jobId().split("\n").partition { it.startsWith("app://") }

        val clusterManager = env.clusterManager()
        clusterManager.applicationAction(applications.map { it.removePrefix("app://") }, jobAction)

        // Applications were acted on above, but only the job action's result is returned.
        return env.clusterManager().jobAction(clusterId, jobs, jobAction)
    }
}
