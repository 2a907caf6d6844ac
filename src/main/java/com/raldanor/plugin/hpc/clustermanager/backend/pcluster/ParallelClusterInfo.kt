/*
 * Models one cluster as a required status plus optional master-node details, with the master and
 * compute-fleet host states defaulting to UNKNOWN, so a bare status is enough to build an
 * instance.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

data class ParallelClusterInfo(
    val status: ParallelClusterStatus,
    val masterServerStatus: ParallelClusterHostStatus = ParallelClusterHostStatus.UNKNOWN,
    val clusterUser: String? = null,
    val masterPrivateIp: String? = null,
    val masterPublicIp: String? = null,
    val masterInstanceId: String? = null,
    val cloudformationStackArn: String? = null,
    val computeFleetStatus: ParallelClusterHostStatus = ParallelClusterHostStatus.UNKNOWN,
) {
    /**
     * Shared by the master server and compute fleet fields; UNKNOWN is the default when no state
     * is given.
     */
    enum class ParallelClusterHostStatus {
        RUNNING, STOPPED, STOPPING, STARTING, STOP_REQUESTED, START_REQUESTED, UNKNOWN
    }

    /**
     * efState maps statuses to ParallelClusterState many-to-one: CREATE_COMPLETE and
     * UPDATE_COMPLETE both give READY, and all three FAILED statuses give ERROR.
     */
    enum class ParallelClusterStatus(val efState: ParallelClusterState) {
        CREATE_IN_PROGRESS(ParallelClusterState.CREATING),
        CREATE_COMPLETE(ParallelClusterState.READY),
        CREATE_FAILED(ParallelClusterState.ERROR),
        UPDATE_IN_PROGRESS(ParallelClusterState.UPDATING),
        UPDATE_COMPLETE(ParallelClusterState.READY),
        UPDATE_FAILED(ParallelClusterState.ERROR),
        DELETE_IN_PROGRESS(ParallelClusterState.DELETING),
        DELETE_FAILED(ParallelClusterState.ERROR),
        DELETED(ParallelClusterState.DELETED),
        STOP_IN_PROGRESS(ParallelClusterState.STOPPING),
        STOPPED(ParallelClusterState.STOPPED),
        START_IN_PROGRESS(ParallelClusterState.STARTING),
        UNKNOWN(ParallelClusterState.UNKNOWN)
    }
}
