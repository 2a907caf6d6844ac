package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.pmap
import com.raldanor.plugin.hpc.common.api.PluginContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 *  Refresh the state of a collection of PCluster clusters concurrently.
 *
 * @param clusters  the collection of PCluster clusters to refresh
 * @param container the EF container the backend is running in
 */
internal class ProcessClusterStates(private val clusters: List<ParallelCluster>,
                                                              private val container: PluginContainer) :
    suspend (CoroutineScope) -> List<Unit?> {
    override suspend operator fun invoke(scope: CoroutineScope): List<Unit?> = clusters.pmap { cluster ->
        val log = container.log()
        val message = "Processing failed for cluster ${cluster.id}"
        // a failing cluster is logged and yields null, the others go on
        try {
            cluster.state.process(container, cluster)
            // Unit is returned explicitly so that success differs from the null of a failure in
            // the result list.
            Unit
        } catch (e: Exception) {
            log.error(message, e)
            null
        }
    }

}

/**
 * coroutineScope returns only once every block started in it has finished.
 */
internal suspend fun List<ParallelCluster>.refreshClusters(container: PluginContainer): List<Unit?> =
    coroutineScope { ProcessClusterStates(this@refreshClusters, container)(this) }
