/*
 * Function object that passes the backend and cluster to stopCluster and returns the cluster it
 * gives back.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

internal object WaitingForStopOperation :
    (ParallelClusterBackend, ParallelCluster) -> ParallelCluster {
    override fun invoke(backend: ParallelClusterBackend, cluster: ParallelCluster): ParallelCluster =
        backend.stopCluster(cluster)
}
