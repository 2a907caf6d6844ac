package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.PluginContainer

/**
 * Every scheduler call is delegated to a RemoteHostBackend whose Slurm helpers use this cluster.
 */
class ParallelClusterSlurmBackend(
    configuration: SchedulerConfiguration,
    parallelClusterBackend: ParallelClusterBackend,
    container: PluginContainer

    /*
     * Here if we need something slurm specific we can implement specific slurm methods
     */

) : ParallelClusterSchedulerBackend, RemoteHostDelegateSchedulerBackend(
    RemoteHostBackend(
        parallelClusterBackend,
        container,
        SlurmUtils(ClusterWrapper(parallelClusterBackend.cluster(), container.storage()))
    )
)
