package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper

/**
 * Object containing all data relative to a cluster
 */
data class ClusterData(
    /**
     * Unique identifier
     */
    val id: String,

    /**
     * Name which can be used in the UI
     */
    val label: String,

    /**
     * Current state of the cluster
     */
    val state: ClusterState,

    /**
     * Name of the backend that manages the cluster
     */
    val backendName: String,

    /**
     * Scheduler name
     */
    val scheduler: String,

    /**
     * List of queues that belong to the cluster
     */
    val queues: List<String>,

    /**
     * ACL for the cluster
     */
    val acl: AclData,

    /**
     * Remote user mapper of the cluster
     */
    val remoteUserMapper: RemoteUserMapper,

    /**
     * Cluster options as json
     */
    val options: String = "{}"
) {

    /**
     * Return true if the cluster accepts jobs
     */
    fun acceptsJobs() = state.acceptsJobs()

}
