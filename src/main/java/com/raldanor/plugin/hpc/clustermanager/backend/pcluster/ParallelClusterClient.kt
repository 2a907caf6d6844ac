/*
 * Declares operations on clusters, each addressed by region and name; create and update also take
 * a configuration string.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

interface ParallelClusterClient {
    /**
     * The result is nullable, so callers must handle the case where no info comes back.
     */
    fun clusterInfo(cluster: ParallelCluster): ParallelClusterInfo?
    fun createCluster(region: String, config: String, name: String)
    fun updateCluster(region: String, config: String, name: String)
    fun  deleteCluster(region: String, name: String)
    fun stopCluster(region: String, name: String)
    fun startCluster(region: String, name: String)
    fun  clusterList(region: String): Map<String, ParallelClusterState>
}
