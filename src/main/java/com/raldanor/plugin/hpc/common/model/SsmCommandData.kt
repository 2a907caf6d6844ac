/*
 * Records one command run on a cluster for an entity, along with its outcome.
 */
package com.raldanor.plugin.hpc.common.model

data class SsmCommandData(
    val entity: Entity,
    val entityId: String,
    val operation: String,
    val clusterId: String,
    val commandId: String,
    val command: String,
    val s3Fallback: Boolean = false,
    val outcome: SsmOutcome = SsmOutcome.RUNNING,
    val message: String? = null
) {
    /**
     * New records start as RUNNING with no message.
     */
    enum class SsmOutcome {
        SUCCESS, ERROR, RUNNING
    }
}
