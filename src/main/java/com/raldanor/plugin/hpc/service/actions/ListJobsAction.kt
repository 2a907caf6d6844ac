/*
 * Produces the XML job list for one cluster. The cluster id comes from the environment, falling
 * back to retrieveFirstClusterId on storage when it is blank. The cluster's label and jobs are
 * read from the cluster manager into a DetailedJobList, which is then marshalled.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListJobsAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId().ifBlank {
            retrieveFirstClusterId(env.storage())
        }

        return execute(env, clusterId)
    }

    private fun execute(env: HpcEnvironment, clusterId: String?): String {
        val jobList = when {
            clusterId != null -> {
                val clusterInfo = env.clusterManager().clusterInfo(clusterId)
                val clusterLabel = clusterInfo.clusterLabel
                jobList(clusterId, clusterLabel, env.clusterManager().listJobs(clusterId))
            }
            else -> jobList("-", "-", emptyList())
        }.let {
            it ?: jobList("-", "-", emptyList())
        }

        return jobList.marshalToXml()
    }

    private fun jobList(clusterId: String, clusterLabel: String, jobs: List<JobInfo>) =
        DetailedJobList(clusterId, clusterLabel, jobs)
}
