package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

internal object ParallelClusterStateWaitingForOperationWAITINGFORCREATIONClosure :
    (ParallelClusterBackend, ParallelCluster) -> ParallelCluster {
    override fun invoke(backend: ParallelClusterBackend, cluster: ParallelCluster): ParallelCluster =
        backend.createCluster(cluster)
}
