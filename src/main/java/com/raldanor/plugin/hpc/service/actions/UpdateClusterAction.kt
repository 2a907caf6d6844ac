/*
 * Hands the cluster id and template id to the cluster manager to schedule an update. The success
 * message reports the scheduling, not that the update has finished.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class UpdateClusterAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val clusterId = env.clusterId()
        env.clusterManager().scheduleClusterForUpdate(env.templateId(), clusterId)
        return success("Update of $clusterId scheduled.")
    }

}
