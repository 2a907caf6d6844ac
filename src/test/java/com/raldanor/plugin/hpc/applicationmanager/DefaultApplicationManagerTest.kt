/*
 * Drives DefaultApplicationManager through an application's life, with storage in a Derby database
 * under a fresh temporary directory. The container wires real cluster, rule and application
 * managers to that storage and records each spooler status they report. Before each test the
 * cluster c1 is stored STOPPED, and its later states are written to storage directly. One test
 * follows an application from pending to submitted, completed and expired. The other checks the
 * validation script, and that a job submission is accepted only in the SUBMITTING state.
 */
package com.raldanor.plugin.hpc.applicationmanager

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.clustermanager.DefaultClusterManager
import com.raldanor.plugin.hpc.clustermanager.backend.DefaultHpcBackendFactory
import com.raldanor.plugin.hpc.clustermanager.rules.DefaultRuleManager
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.SpoolerManager
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.SpoolerInputData
import com.raldanor.plugin.hpc.common.model.SpoolerStatus
import com.raldanor.plugin.hpc.common.remoteuser.SingleUserAsRemoteUserMapper
import com.raldanor.plugin.hpc.fake
import com.raldanor.plugin.hpc.storage.mybatis.MyBatisStorage
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory

/**
 * Applications on a cluster of the plug-in's MockHpcBackend, stored in Derby; the cluster's minute-long transitions
 * are played by storing its next state.
 */
class DefaultApplicationManagerTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Keeps the last SpoolerStatus reported for each spooler URI.
     */
    private val statuses = mutableMapOf<String, SpoolerStatus>()
    /**
     * The single MyBatisStorage object, pointed at a new database by cluster() before each test.
     */
    private val storage = MyBatisStorage
    private val container: PluginContainer = object : PluginContainer {
        // Both managers are built while the container is constructed, each given the container
        // itself. The getters return these same instances.
        val clusterManager = DefaultClusterManager(this, DefaultRuleManager(this))
        val applicationManager = DefaultApplicationManager(this)
        override fun backendFactory() = DefaultHpcBackendFactory(this)
        override fun clusterManager() = clusterManager
        override fun log() = Log(LoggerFactory.getLogger("test"))
        override fun applicationManager() = applicationManager
        override fun spoolerManager() = object : SpoolerManager {
            override fun setSpoolerStatus(spoolerUri: String, spoolerStatus: SpoolerStatus) { statuses[spoolerUri] = spoolerStatus }
        }
        // Any call fails with the method's name, so the tested paths must not go through it.
        override fun serviceExecutor() = fake<com.raldanor.plugin.hpc.common.api.ServiceExecutor> { n, _ -> throw UnsupportedOperationException(n) }
        override fun storage() = storage
        override fun currentUser() = "alice"
        // PT-1S parses as a duration of minus one second, so a completed application is already
        // past its TTL at the next refresh.
        override fun environment() = mapOf("EF_TEMP_ROOT" to "$dir", "HPCC_COMPLETED_APPLICATION_TTL" to "PT-1S")
    }
    private val manager = container.applicationManager()

    /**
     * The variable A and the spooler directory $dir/s1 are what the validation script checks.
     */
    private fun start() = manager.start(ApplicationInput("ExistingClusterRules/c1", "alice",
        SpoolerInputData("spooler://s1", "s1", "$dir/s1", emptyMap()), JobInputData(queue = "normal", jobName = "job", input = ""), mapOf("A" to "1")))

    private fun state(id: String) = storage.findApplication(id).state

    @BeforeEach
    fun cluster() {
        // Set before the database is opened, so Derby writes its log into the temporary directory.
        System.setProperty("derby.stream.error.file", "$dir/derby.log")
        storage.init(container.log(), "jdbc:derby:$dir/db;create=true", "", "", null)
        // The single-user mapper gives the application its remote user, ec2-user, as asserted
        // below.
        storage.addCluster(ClusterData("c1", "one", ClusterState.STOPPED, "mock", "SLURM", listOf("normal"),
            AclData(AclData.AclPriority.ALLOW, emptyList()), SingleUserAsRemoteUserMapper("ec2-user")))
    }

    @Test
    fun applicationRunsToCompletionAndExpires() {
        val application = start()
        assertEquals("ec2-user", application.remoteUser)
        // prepared, it waits for its cluster to accept jobs
        manager.refreshApplications()
        // With c1 STOPPED, the application stays PENDING and its spooler is reported as waiting.
        assertEquals(ApplicationState.PENDING, state(application.id))
        assertEquals(SpoolerStatus.Waiting, statuses["spooler://s1"])
        // Only the stored state changes; the next refresh then submits the job.
        storage.updateCluster("c1", ClusterState.READY)
        manager.refreshApplications()
        assertEquals(ApplicationState.SUBMITTED, state(application.id))
        val job = container.clusterManager().listJobs("c1").single()
        assertEquals(job.jobId, storage.findApplication(application.id).jobId())
        assertEquals(SpoolerStatus.Processing, statuses["spooler://s1"])
        // killed, its job has ended: the refresh of the jobs completes the application
        container.clusterManager().jobAction("c1", listOf(job.jobId!!), JobAction.KILL)
        container.clusterManager().refreshJobs()
        assertEquals(ApplicationState.COMPLETED, state(application.id))
        // Killing the job leaves the application COMPLETED but its spooler Failed.
        assertEquals(SpoolerStatus.Failed, statuses["spooler://s1"])
        // past the TTL of COMPLETED, the application, its job and its local files are gone
        val local = File(application.tmpDir("$dir")).apply { mkdirs() }
        manager.refreshApplications()
        assertTrue(storage.listApplications().isEmpty() && storage.listJobs().isEmpty())
        assertFalse(local.exists())
    }

    @Test
    fun validationAndSubmissionOnlyFromTheirStates() {
        // The script fails unless A is set and ../s1 is a directory as seen from where it runs.
        val script = File("$dir/check.sh").apply { writeText("test -n \"\$A\" && test -d ../s1 || { echo bad >&2; exit 1; }") }
        File("$dir/s1").mkdirs()
        val application = start()
        // A passing script leaves the state PENDING.
        manager.runValidationScript(application.id, script.path)
        assertEquals(ApplicationState.PENDING, state(application.id))
        script.writeText("exit 3")
        assertThrows<Exception> { manager.runValidationScript(application.id, script.path) }
        assertEquals(ApplicationState.ERROR, state(application.id))
        // From ERROR, a further validation throws IllegalStateException.
        assertThrows<IllegalStateException> { manager.runValidationScript(application.id, script.path) }
        // a submission is registered only for a submitting application
        assertFalse(manager.registerJobSubmission(application, "9"))
        val other = start().also { storage.updateApplicationState(it, ApplicationState.SUBMITTING) }
        assertTrue(manager.registerJobSubmission(other, "9"))
        assertEquals(ApplicationState.SUBMITTED to "9", storage.findApplication(other.id).let { it.state to it.jobId() })
        // Registering also stores job 9 on c1 with the portal status Pending.
        assertEquals("Pending", storage.findJob("c1", "9").status.efStatus)
    }
}
