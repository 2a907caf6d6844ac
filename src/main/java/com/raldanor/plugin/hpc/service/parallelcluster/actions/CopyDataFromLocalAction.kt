/*
 * Copies an application's local data through its cluster's backend, returning success() as the
 * Element result.
 */
package com.raldanor.plugin.hpc.service.parallelcluster.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class CopyDataFromLocalAction(private val applicationId: String) : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val application = env.storage().findApplication(applicationId)
        val cluster = env.storage().findCluster(application.clusterId)
        // The backend is chosen by the stored cluster's backendName, so applications on different
        // clusters can go to different backends.
        env.backendFactory().backend(cluster.backendName).copyDataFromLocal(application)
        return success()
    }
}
