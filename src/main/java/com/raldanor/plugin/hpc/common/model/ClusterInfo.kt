package com.raldanor.plugin.hpc.common.model

/**
 * Basic information about the cluster
 */
data class ClusterInfo(
    /**
     * Cluster identifier
     */
    val clusterId: String,

    /**
     * Cluster label
     */
    val clusterLabel: String
)
