/*
 * Wraps one transfer action and its undo action with checks against the stored application, so a
 * step runs only while the application exists and is not in ERROR.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException

class ParallelClusterDataTransferStep(
    val container: PluginContainer,
    val description: String,
    val transfer: (ApplicationData) -> Boolean,
    val rollback: (ApplicationData) -> Boolean = { true }
) {
    // If the application is already ERROR or missing, the step returns false with no transfer or
    // rollback. If transfer returns true but the state became ERROR meanwhile, the else branch
    // still sets ERROR and rolls back.
    fun execute(application: ApplicationData): Boolean {
        return when {
            !isValid(application) -> false
            transfer(application) && isValid(application) -> true
            else -> {
                container
                    .applicationManager()
                    .updateApplicationState(application, ApplicationState.ERROR)
                rollback(application)
                false
            }
        }
    }

    // A missing application, whether thrown as EntityNotFoundException or returned as null, counts
    // as invalid.
    private fun isValid(application: ApplicationData) =
        try {
            container
                .storage()
                .findApplication(application.id)
        } catch (ex: EntityNotFoundException) {
            null
        }?.run {
            state != ApplicationState.ERROR
        } ?: false
}
