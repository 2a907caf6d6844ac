package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

internal object ParallelClusterStateWaitingForOperationWAITINGFORSTARTClosure :
    (ParallelClusterBackend, ParallelCluster) -> ParallelCluster {
    override fun invoke(backend: ParallelClusterBackend, cluster: ParallelCluster): ParallelCluster =
        backend.startCluster(cluster)
}
