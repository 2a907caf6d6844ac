/*
 * Runs steps in order. When one fails, it calls the rollbacks of the steps before it, from last to
 * first. The failing step's own rollback is left to its execute.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData

class ParallelClusterDataTransferStepSequence(
    private val container: PluginContainer,
    private vararg val steps: ParallelClusterDataTransferStep
) {
    fun execute(application: ApplicationData): Boolean {
        steps.forEachIndexed { idx, step ->
            if (step.execute(application).not()) {
                // With two steps, a failure at idx 1 rolls back step 0. A failure at idx 0 gives
                // rollback(-1), which returns at once.
                rollback(idx - 1, application)
                return false
            }
        }
        return true
    }

    private tailrec fun rollback(index: Int, application: ApplicationData) {
        if (index < 0) return
        val step = steps[index]
        // A failed rollback is only logged, and the recursion continues to lower indices.
        if (step.rollback(application).not()) {
            container.log().error("Data transfer step ${step.description} failed")
        }
        rollback(index - 1, application)
    }
}
