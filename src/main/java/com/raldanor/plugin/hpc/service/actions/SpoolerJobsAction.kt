/*
 * Returns the spooler directory's jobs as XML for one cluster. It collects the distinct cluster
 * ids of those jobs and picks the first one. It then looks up that cluster's label and marshals a
 * DetailedJobList of the cluster's jobs.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class SpoolerJobsAction : Action<String> {
  override fun execute(env: HpcEnvironment): String {
    val clusterManager = env.clusterManager()
    val spoolerJobs = clusterManager.spoolerJobs(env.spoolerDirUri())
    val clusters = spoolerJobs.map { it.clusterId }.toSet()
    // If there are no jobs, there are no clusters, and the action returns an empty string instead
    // of XML.
    if (clusters.isEmpty()) {
      return ""
    } else if (clusters.size > 1) {
      env.log().warn("${clusters.size} clusters associated with the " +
              "spooler: ${env.spoolerDirUri()}. Currently we support " +
              "only one cluster per spooler. Jobs are going to be listed " +
              "only for cluster: ${clusters.first()}.")
    }
    // When there are several clusters, the first one in the set is used. toSet keeps encounter
    // order, so this is the cluster of the first spooler job.
    val clusterId = clusters.first()
    val clusterLabel = clusterManager.clusterInfo(clusterId).clusterLabel
    val filtered = spoolerJobs.filter { it.clusterId == clusterId }
    return Utils.marshalToXml(jobList(clusterId, clusterLabel, filtered))
  }

  private fun jobList(
      clusterId: String,
      clusterLabel: String,
      jobList: List<JobInfo>
  ) = DetailedJobList(clusterId, clusterLabel, jobList)
}
