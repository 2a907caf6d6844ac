package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

/**
 * Action to retrieve job info
 */
class JobInfoAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterManager = env.clusterManager()
        val jobId = env.jobId()

        val clusterId = env.clusterId()
        // A blank id falls back to the first stored cluster, or to an empty string when none
        // exists.
        val effectiveClusterId = if (clusterId.isBlank()) retrieveFirstClusterId(env.storage()).orEmpty() else clusterId

        return jobList(clusterManager, jobId, effectiveClusterId).marshalToXml()
    }

    private fun jobList(clusterManager : ClusterManager, jobId: String, clusterId: String): DetailedJobList {
        val jobInfo = if (jobId.startsWith("app://")) {
            clusterManager.applicationInfo(jobId.removePrefix("app://"))
        } else {
            clusterManager.jobInfo(jobId, clusterId)
        }

        // The cluster label is fetched for application ids too, using the effective cluster id,
        // which may be empty.
        val clusterLabel = clusterManager.clusterInfo(clusterId).clusterLabel
        return DetailedJobList(clusterId, clusterLabel, jobInfo)
    }
}
