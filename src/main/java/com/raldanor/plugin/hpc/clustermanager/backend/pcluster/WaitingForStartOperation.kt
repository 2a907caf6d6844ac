/*
 * Function object that passes the backend and cluster to startCluster and returns the cluster it
 * gives back.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

internal object WaitingForStartOperation :
    (ParallelClusterBackend, ParallelCluster) -> ParallelCluster {
    override fun invoke(backend: ParallelClusterBackend, cluster: ParallelCluster): ParallelCluster =
        backend.startCluster(cluster)
}
