/*
 * Models each ParallelCluster lifecycle stage as a singleton state object that decides whether the
 * cluster accepts jobs or commands and what happens when it is processed, updated, refreshed or
 * missing from the backend's cluster list. Storage keeps the ClusterState enum: from() maps a
 * stored value to its state object, and commonState() maps back by matching the object's simple
 * name. Waiting states run one backend operation and store the state of the cluster it returns.
 * Busy states poll the backend through updateClusterInfo. The companion refresh first processes
 * pending requests, then refreshes the clusters in groups, each group using one backend cluster
 * list.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.HpcConfigOptions
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import java.time.Duration
import kotlin.reflect.KFunction2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

sealed class ParallelClusterState {

    /**
     * Simple class name of the object, e.g. "WAITING_FOR_STOP" for the nested waiting object;
     * commonState relies on it matching an enum constant name.
     */
    val name: String
        get() = this::class.simpleName!!

    /**
     * Only READY overrides this to true.
     */
    open fun acceptsJobs(): Boolean = false

    /**
     * Overridden to true by READY, STOPPED, STOPPING, STARTING, WAITING_FOR_START and
     * WAITING_FOR_STOP.
     */
    open fun canExecuteCommands(): Boolean = false

    open fun process(container: PluginContainer, cluster: ParallelCluster) {}

    open fun update(container: PluginContainer, cluster: ParallelCluster) { }

    /**
     * Stores this state's enum value only when the cluster's current state object differs from
     * this one, so repeated calls with an unchanged state write nothing.
     */
    open fun refresh(container: PluginContainer, cluster: ParallelCluster) {
        if (cluster.state != this) container.storage().updateCluster(cluster.id, commonState())
    }

    /**
     * Default handling when the backend no longer reports the cluster: mark it DELETED. DELETED
     * and WAITING_FOR_CREATION override this with a no-op.
     */
    open fun clusterNotInList(container: PluginContainer, cluster: ParallelCluster) {
        container.storage().updateCluster(cluster.id, ClusterState.DELETED)
    }

    /**
     * Falls back to UNKNOWN when no enum constant has the same name.
     */
    fun commonState(): ClusterState = ClusterState.values().firstOrNull { it.name == name } ?: ClusterState.UNKNOWN

    /**
     * The cast throws ClassCastException if the cluster's backend is not a
     * ParallelClusterSchedulerBackend.
     */
    fun backend(container: PluginContainer, cluster: ParallelCluster): ParallelClusterBackend =
        (container.backendFactory().backend(cluster.backendName) as ParallelClusterSchedulerBackend).parallelClusterBackend()

    protected fun updateClusterInfo(container: PluginContainer, cluster: ParallelCluster) {
        // A null result from clusterInfo means the backend has no such cluster, which routes to
        // the current state's clusterNotInList.
        backend(container, cluster).clusterInfo(cluster)?.also { updated: ParallelCluster ->
            if (updated.options != cluster.options || updated.state != cluster.state) {
                with(updated.clusterData()) {
                    container.log().debug("updating cluster data for ${cluster.id} [state = $state, options = $options]")
                    container.storage().updateCluster(cluster.id, state, options)
                }
            }
            // Queues are re-read only on a finishing transition, e.g. CREATING to READY or
            // UPDATING to STOPPED, and stored only if the ordered name list differs.
            if (clusterCreationHasJustFinished(cluster, updated) || clusterUpdateHasJustFinished(cluster, updated)) {
                val queues = container.backendFactory().backend(cluster.backendName).listQueues(cluster.id).map { it.name }
                if (cluster.queues != queues) container.storage().updateClusterQueues(cluster.id, queues)
            }
        } ?: run {
            clusterNotInList(container, cluster)
        }
    }

    private fun clusterCreationHasJustFinished(cluster: ParallelCluster, updated: ParallelCluster): Boolean = cluster.state == CREATING && updated.state == READY

    private fun clusterUpdateHasJustFinished(cluster: ParallelCluster, updated: ParallelCluster): Boolean = cluster.state == UPDATING && setOf(READY, STOPPED).contains(updated.state)

    //@formatter:off
    object READY : ParallelClusterState() {
        override fun acceptsJobs(): Boolean = true
        override fun canExecuteCommands(): Boolean = true
        // READY does not compare states and instead delegates to the update of the cluster's
        // current state; when that state is also READY, the inherited update does nothing.
        override fun refresh(container: PluginContainer, cluster: ParallelCluster) = cluster.state.update(container, cluster)
    }
    object CREATING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) = updateClusterInfo(container, cluster)
    }
    object UPDATING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) = updateClusterInfo(container, cluster)
    }
    object DELETING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) = updateClusterInfo(container, cluster)
    }
    object DELETED : ParallelClusterState() {
        override fun process(container: PluginContainer, cluster: ParallelCluster) {
            // Time the cluster entered DELETED, in epoch milliseconds, compared with the current
            // time below.
            val transitionTime: Long = container.storage().getClusterTransitionTimeTo(cluster.id, ClusterState.DELETED)
            val n: Long = currentTime().millis()
            // Strictly greater than: with a 1 hour TTL (3,600,000 ms), an age of 3,600,000 ms
            // keeps the cluster and 3,600,001 ms expires it.
            if (n - transitionTime > deletedClusterTtl(container).toMillis()) {
                container.log().debug("DELETED TTL expired for cluster ${cluster.id}")
                // Any stored application still pointing at this cluster blocks removal, and the
                // check repeats on the next process call.
                val cnt: Int = container.storage().listApplications().count { it.clusterId == cluster.id }
                if (cnt > 0) {
                    container.log().debug("Still have $cnt applications alive for cluster ${cluster.id}: not going to delete it.")
                } else {
                    container.log().debug("Going to delete cluster ${cluster.id}")
                    container.storage().deleteCluster(cluster.id)
                }
            }
        }
        /**
         * Already deleted, so being absent from the backend list changes nothing.
         */
        override fun clusterNotInList(container: PluginContainer, cluster: ParallelCluster) { }

        private fun currentTime(): CurrentTime = CurrentTime
        private fun deletedClusterTtl(container: PluginContainer): Duration =
            HpcConfigOptions.HpcDurationConfigOptions.HPCC_DELETED_CLUSTER_TTL.value(container.environment())
    }
    object ERROR : ParallelClusterState()
    object UNKNOWN : ParallelClusterState(){
        override fun update(container: PluginContainer, cluster: ParallelCluster) = updateClusterInfo(container, cluster)
    }
    object STOPPED : ParallelClusterState() {
        override fun canExecuteCommands(): Boolean = true
    }
    object STOPPING : ParallelClusterState() {
        override fun canExecuteCommands(): Boolean = true
        override fun update(container: PluginContainer, cluster: ParallelCluster) = updateClusterInfo(container, cluster)
    }
    object STARTING : ParallelClusterState() {
        override fun canExecuteCommands(): Boolean = true
        override fun update(container: PluginContainer, cluster: ParallelCluster) = updateClusterInfo(container, cluster)
    }

    /**
     * The backend method reference is invoked as operation(backend, cluster). Its result's enum
     * state is stored, e.g. WAITING_FOR_STOP calls stopCluster, and a returned STOPPING cluster is
     * saved as STOPPING.
     */
    sealed class WaitingForOperation(private val operation: KFunction2<ParallelClusterBackend, ParallelCluster, ParallelCluster>) : ParallelClusterState() {

        override fun process(container: PluginContainer, cluster: ParallelCluster) {
            container.log().debug("${operation.name} for ${cluster.id} started")
            operation(backend(container, cluster), cluster).also { updated -> container.storage().updateCluster(cluster.id, updated.commonState()) }
        }

        object WAITING_FOR_CREATION : WaitingForOperation(ParallelClusterBackend::createCluster) {
            /**
             * Overridden to a no-op, so a cluster in this state that the backend does not report
             * is not marked DELETED.
             */
            override fun clusterNotInList(container: PluginContainer, cluster: ParallelCluster) { }
        }
        object WAITING_FOR_DELETION : WaitingForOperation(ParallelClusterBackend::deleteCluster)
        object WAITING_FOR_UPDATE : WaitingForOperation(ParallelClusterBackend::updateClusterOperation)
        object WAITING_FOR_START : WaitingForOperation(ParallelClusterBackend::startCluster) {
            override fun canExecuteCommands(): Boolean = true
        }
        object WAITING_FOR_STOP: WaitingForOperation(ParallelClusterBackend::stopCluster) {
            override fun canExecuteCommands(): Boolean = true
        }
    }

    companion object {

        /**
         * All 15 state objects: the 10 direct states followed by the 5 waiting states.
         */
        fun list(): List<ParallelClusterState> = listOf(
            CREATING, DELETED, DELETING, ERROR, READY, STARTING, STOPPED, STOPPING, UNKNOWN, UPDATING,
            WaitingForOperation.WAITING_FOR_CREATION, WaitingForOperation.WAITING_FOR_UPDATE, WaitingForOperation.WAITING_FOR_DELETION,
            WaitingForOperation.WAITING_FOR_START, WaitingForOperation.WAITING_FOR_STOP
        )

        /**
         * The when is an expression with no else branch, so each ClusterState constant needs a
         * branch here, or this stops compiling.
         */
        fun from(data: ClusterData): ParallelClusterState = when (data.state) {
            ClusterState.ERROR -> ERROR
            ClusterState.READY -> READY
            ClusterState.CREATING -> CREATING
            ClusterState.UPDATING -> UPDATING
            ClusterState.DELETING -> DELETING
            ClusterState.DELETED -> DELETED
            ClusterState.UNKNOWN -> UNKNOWN
            ClusterState.STOPPED -> STOPPED
            ClusterState.STOPPING -> STOPPING
            ClusterState.STARTING -> STARTING
            ClusterState.WAITING_FOR_CREATION -> WaitingForOperation.WAITING_FOR_CREATION
            ClusterState.WAITING_FOR_UPDATE -> WaitingForOperation.WAITING_FOR_UPDATE
            ClusterState.WAITING_FOR_DELETION -> WaitingForOperation.WAITING_FOR_DELETION
            ClusterState.WAITING_FOR_START -> WaitingForOperation.WAITING_FOR_START
            ClusterState.WAITING_FOR_STOP -> WaitingForOperation.WAITING_FOR_STOP
        }
        //@formatter:on

        /**
         * Processes pending cluster requests, then refreshes the clusters' states
         * grouped by profile, region and role, one group per parallel task.
         */
        fun refresh(container: PluginContainer, backend: ParallelClusterBackend, clusters: List<ParallelCluster>) {
            // runBlocking holds the caller's thread until refreshClusters finishes on the IO
            // dispatcher, so request processing completes before the state update starts.
            container.log().measureTime("processRequests") { runBlocking(Dispatchers.IO) { clusters.refreshClusters(container) } }
            container.log().measureTime("updateState") {
                clusters
                    .groupBy { with(it.options) { Triple(profileName, region, pclusterRoleArn) } }
                    .entries
                    .parallelStream()
                    .forEach { (prm: Triple<String, String, String>, clusters: List<ParallelCluster>) ->
                        val upToDateStates = backend.clusterList(prm.first, prm.second, prm.third)
                        // Each group refreshes against the cluster list fetched for its own
                        // profile, region and role, blocking its stream thread until done.
                        runBlocking(Dispatchers.IO) { clusters.refreshGroupClusters(container, upToDateStates) }
                    }
            }
        }
    }
}
