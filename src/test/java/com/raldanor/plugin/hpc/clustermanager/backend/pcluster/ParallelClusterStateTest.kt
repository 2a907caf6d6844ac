/*
 * Tests ParallelClusterState with every collaborator replaced by a proxy answering by method name.
 * Storage records each update and delete call as a line of text, and the AWS backend answers with
 * copies of clusters in new states. The container hands out these objects. The tests check the
 * mapping to the common states, a refresh across five clusters in different states, and the TTL
 * check before a deleted cluster is removed.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.clustermanager.Scheduler
import com.raldanor.plugin.hpc.common.api.HpcBackendFactory
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.remoteuser.LocalUserAsRemoteUserMapper
import com.raldanor.plugin.hpc.fake
import java.util.Collections
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

/**
 * Cluster state transitions, with the AWS side played by a fake [ParallelClusterBackend].
 */
class ParallelClusterStateTest {
    /**
     * Records are sorted before comparison, so their order is not checked. The synchronized list
     * keeps records added from concurrent threads.
     */
    private val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * This is what getClusterTransitionTimeTo answers: 0 puts the transition long past, and the
     * current time puts it at now.
     */
    private var transitionTime = 0L

    private val storage: Storage = fake { name, a ->
        if (name.startsWith("update") || name == "deleteCluster") calls += "$name ${a.filterNotNull().joinToString(" ")}"
        when (name) {
            "getClusterTransitionTimeTo" -> transitionTime
            "listApplications" -> emptyList<Any>()
            else -> null
        }
    }
    /**
     * Every member is forwarded to a proxy. createCluster, updateCluster and clusterInfo return
     * their cluster argument copied into a new state. clusterList reports c1, c2 and c5, but not
     * c3 or c4.
     */
    private val backend: ParallelClusterBackend = object : ParallelClusterBackend by fake({ name, a ->
        val cluster = a.getOrNull(0) as? ParallelCluster
        when (name) {
            "createCluster" -> cluster!!.copy(state = ParallelClusterState.CREATING)
            "updateCluster" -> cluster!!.copy(state = ParallelClusterState.UPDATING)
            "clusterInfo" -> cluster!!.copy(state = ParallelClusterState.READY, options = cluster.options.copy(instanceId = "i-1"))
            "clusterList" -> mapOf("c1" to ParallelClusterState.UPDATING, "c2" to ParallelClusterState.READY, "c5" to ParallelClusterState.STOPPING)
            else -> throw UnsupportedOperationException(name)
        }
    }) {
        // Overridden to call super, so the interface's own body of this operation runs rather than
        // the proxy's handler, which throws for names it does not know.
        override fun updateClusterOperation(cluster: ParallelCluster) = super.updateClusterOperation(cluster)
    }
    private val schedulerBackend: ParallelClusterSchedulerBackend = fake { name, a ->
        when (name) {
            "parallelClusterBackend" -> backend
            "listQueues" -> listOf(QueueData("q1", a[0] as String, "UP", 0, 0, 0, 0))
            else -> throw UnsupportedOperationException(name)
        }
    }
    /**
     * Any member other than these four throws, so the code under test can use no more of the
     * container.
     */
    private val container: PluginContainer = fake { name, _ ->
        when (name) {
            "storage" -> storage
            "log" -> Log(LoggerFactory.getLogger("test"))
            "backendFactory" -> fake<HpcBackendFactory> { _, _ -> schedulerBackend }
            "environment" -> emptyMap<String, String>()
            else -> throw UnsupportedOperationException(name)
        }
    }

    private fun cluster(id: String, state: ParallelClusterState) = ParallelCluster(id, id, state, "pc_slurm", Scheduler.SLURM,
        emptyList(), AclData(AclData.AclPriority.ALLOW, emptyList()), LocalUserAsRemoteUserMapper(),
        ParallelCluster.ParallelClusterOptions("p", "eu-west-1", null, "arn:aws:s3:::b", "ssm", "s3", "pc"))

    @Test
    fun everyClusterStateHasItsParallelClusterState() {
        for (state in ClusterState.values()) {
            val data = ClusterData("c", "c", state, "pc_slurm", "SLURM", emptyList(), AclData(AclData.AclPriority.ALLOW, emptyList()), LocalUserAsRemoteUserMapper())
            assertEquals(state, ParallelClusterState.from(data).commonState())
        }
        // The number of distinct common states reached from list() equals the number of
        // ClusterState values, so none is left out.
        assertEquals(ClusterState.values().size, ParallelClusterState.list().map { it.commonState() }.toSet().size)
    }

    @Test
    fun refreshRunsPendingOperationsThenAppliesTheClusterList() {
        ParallelClusterState.refresh(container, backend, listOf(
            cluster("c1", ParallelClusterState.WaitingForOperation.WAITING_FOR_UPDATE),
            cluster("c2", ParallelClusterState.CREATING),
            cluster("c3", ParallelClusterState.READY),
            cluster("c4", ParallelClusterState.WaitingForOperation.WAITING_FOR_CREATION),
            cluster("c5", ParallelClusterState.STOPPED)))
        // Built the way clusterInfo builds it, with instance i-1, so the text of the c2 record
        // matches.
        val c2Options = cluster("c2", ParallelClusterState.READY).let { it.copy(options = it.options.copy(instanceId = "i-1")) }.clusterData().options
        // c1 is updated twice: by its pending operation, then by the cluster list
        assertEquals(listOf("updateCluster c1 UPDATING", "updateCluster c1 UPDATING", "updateCluster c2 READY $c2Options",
            "updateCluster c3 DELETED", "updateCluster c4 CREATING", "updateCluster c5 STOPPING", "updateClusterQueues c2 [q1]"), calls.sorted())
    }

    @Test
    fun deletedClusterIsRemovedOnlyAfterItsTtl() {
        transitionTime = System.currentTimeMillis()
        ParallelClusterState.DELETED.process(container, cluster("c", ParallelClusterState.DELETED))
        // A transition at the current time is still within the TTL, so nothing is recorded.
        assertEquals(emptyList<String>(), calls)
        transitionTime = 0L
        ParallelClusterState.DELETED.process(container, cluster("c", ParallelClusterState.DELETED))
        assertEquals(listOf("deleteCluster c"), calls)
    }
}
