/*
 * Schedules the cluster given at construction for restore through the cluster manager. The message
 * reports only that the restore was scheduled.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class RestoreClusterAction(private val clusterId: String) : Action<Element> {
  override fun execute(env: HpcEnvironment): Element {
    env.clusterManager().scheduleClusterForRestore(clusterId)
    return success("Cluster restore scheduled")
  }
}
