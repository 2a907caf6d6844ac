/*
 * Brings each cluster's state up to date from a map of freshly fetched states keyed by cluster id,
 * mapping over the list with pmap. A cluster with an entry in the map is refreshed by that fresh
 * state; a cluster with no entry is handled by its own current state instead. refreshGroupClusters
 * opens a coroutineScope and runs the class inside it.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.pmap
import com.raldanor.plugin.hpc.common.api.PluginContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 *  Refresh the up-to-date state of clusters concurrently.
 *
 * @param clusters        the clusters whose state requires refreshing
 * @param container       the EF container the backend is running in
 * @param upToDateStates  the up-to-date cluster states by cluster id
 */
internal class RefreshUpToDateClusterStates(private val clusters: List<ParallelCluster>,
                                                                  private val container: PluginContainer,
                                                                  private val upToDateStates: Map<String, ParallelClusterState>) :
    suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        clusters.pmap { cluster ->
            val log = container.log()
            val description = "getting detailed information"
            // The start time is taken once per cluster, so the elapsed milliseconds in the log
            // cover both the success and the failure path.
            val start = System.currentTimeMillis()
            try {
                val state = upToDateStates[cluster.id]
                // A null here means the cluster's id has no entry in upToDateStates, so its
                // current state decides how to react to being absent.
                if (state != null) {
                    state.refresh(container, cluster)
                } else {
                    cluster.state.clusterNotInList(container, cluster)
                }
                log.debug("MONITORING: " + description + " executed in " +
                        (System.currentTimeMillis() - start) + " msec with outcome SUCCESS")
            } catch (ex: Exception) {
                // The log line records the exception class and message before rethrowing, so a
                // failed refresh still leaves a timed trace.
                log.debug("MONITORING: " + description + " executed in " +
                        (System.currentTimeMillis() - start) + " msec with outcome FAILURE, exception " +
                        ex::class + " and error message " + ex.message)
                // Unlike refreshClusters, the failure is not turned into null: it is rethrown and
                // reaches the caller through pmap and coroutineScope.
                throw ex
            }
        }
    }

}

internal suspend fun List<ParallelCluster>.refreshGroupClusters(container: PluginContainer, upToDateStates: Map<String, ParallelClusterState>) =
    coroutineScope { RefreshUpToDateClusterStates(this@refreshGroupClusters, container, upToDateStates)(this) }
