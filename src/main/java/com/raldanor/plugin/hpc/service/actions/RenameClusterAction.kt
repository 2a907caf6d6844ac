/*
 * Renames a cluster in storage, taking both the id and the new name from the environment, and
 * returns a success message.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class RenameClusterAction : Action<Element> {
  override fun execute(env: HpcEnvironment): Element {
    env.storage().renameCluster(env.clusterId(), env.clusterName())
    return success("Cluster successfully renamed.")
  }
}
