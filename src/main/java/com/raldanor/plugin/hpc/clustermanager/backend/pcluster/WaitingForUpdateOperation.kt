/*
 * Function object that passes the backend and cluster to updateCluster and returns the cluster it
 * gives back.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

internal object WaitingForUpdateOperation :
    (ParallelClusterBackend, ParallelCluster) -> ParallelCluster {
    override fun invoke(backend: ParallelClusterBackend, cluster: ParallelCluster): ParallelCluster =
        backend.updateCluster(cluster)
}
