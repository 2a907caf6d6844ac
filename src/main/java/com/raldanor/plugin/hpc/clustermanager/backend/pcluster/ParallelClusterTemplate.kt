/*
 * Holds one ParallelCluster template's options and parsed config, and presents them as a
 * ClusterTemplate whose backend name comes from the scheduler.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.TemplateInfo

data class ParallelClusterTemplate(
  val id: String,
  val name: String,
  val profileName: String,
  val bucketArn: String,
  val rawConfig: String,
  val ssmRoleArn: String,
  val s3RoleArn: String,
  val pclusterRoleArn: String,
  val config: ParallelClusterConfig,
) : ClusterTemplate {

  /**
   * Queues come from the parsed config.
   */
  override val templateInfo: TemplateInfo = TemplateInfo(id, name, config.queues)
  /**
   * SLURM gives "pc_slurm".
   */
  override val backend: String = "pc_${config.scheduler.name.lowercase()}"
}
