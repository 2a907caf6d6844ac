/*
 * Asks the cluster manager to schedule a new cluster from the environment's template, then reports
 * success with the cluster's name.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class CreateClusterAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element = env.run {
        // Read once so the scheduled name and the message always match.
        val clusterName = clusterName()
        clusterManager().scheduleClusterForCreation(
            templateId(),
            mapOf("clusterName" to clusterName, "userMode" to userMode())
        )

        return success("Creation of $clusterName scheduled.")
    }
}
