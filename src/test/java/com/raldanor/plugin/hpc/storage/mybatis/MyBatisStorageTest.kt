package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.remoteuser.SingleUserAsRemoteUserMapper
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
 * The plug-in's data in an embedded Derby database.
 */
class MyBatisStorageTest {
    @TempDir
    lateinit var dir: Path
    private val s = MyBatisStorage
    private val cluster = ClusterData("c1", "one", ClusterState.STOPPED, "mock", "SLURM", listOf("normal", "big"),
        AclData(AclData.AclPriority.DENY, listOf("bob")), SingleUserAsRemoteUserMapper("ec2-user"), """{"region":"eu-west-1"}""")
    private val application = ApplicationData(ApplicationState.PENDING, null, "a1", "c1", "alice", SpoolerData("spooler://s1", "s1", "/sp/s1"),
        mapOf("A" to "1"), JobInputData(queue = "normal", jobName = "job", input = "echo"), "ec2-user")
    private val job = JobInfo("a1", "7", "job", "alice", queue = "normal", clusterId = "c1", spoolerUri = "spooler://s1",
        executionHost = "h1", submissionTime = 5, reasons = listOf("None"), status = JobStatus("RUNNING", "Running", "RUN"))

    private fun init(name: String) = s.init(Log(LoggerFactory.getLogger("test")), "jdbc:derby:$dir/$name;create=true", "", "", null)

    @BeforeEach
    fun derbyLog() {
        System.setProperty("derby.stream.error.file", "$dir/derby.log")
        init("db")
    }

    @Test
    fun keepsEveryKindAcrossInit() {
        s.addCluster(cluster)
        s.addTemplate(TemplateData("t1", "small", mapOf("type" to "ParallelCluster3", "config" to "Region: x")))
        s.addRule(ClusterRuleData("r1", "rule", "x.Rule", cluster.acl, "{}"))
        s.addApplication(application.copy().apply { jobId("7") })
        s.addOrUpdateJob(job)
        s.addSsmCommandLog(SsmCommandData(Entity.CLUSTER, "c1", "REFRESH_JOBS", "c1", "cmd-1", "squeue", true))
        // another database holds none of it, and the first one all of it again
        init("other")
        assertTrue(s.listClusters().isEmpty())
        init("db")
        assertEquals(listOf(cluster), s.listClusters())
        assertEquals(listOf(TemplateData("t1", "small", mapOf("type" to "ParallelCluster3", "config" to "Region: x"))), s.listTemplates())
        assertEquals(ClusterRuleData("r1", "rule", "x.Rule", cluster.acl, "{}"), s.findRule("r1"))
        assertEquals(application, s.findApplication("a1"))
        assertEquals("7", s.spoolerApplications("spooler://s1").single().jobId())
        assertEquals(job, s.findJob("c1", "7"))
        assertEquals("squeue", s.listRunningSsmCommands("c1").single().command)
    }

    @Test
    fun updatesOnlyFromTheGivenStatesAndRecordsTransitions() {
        s.addCluster(cluster)
        s.addApplication(application)
        val a = s.findApplication("a1")
        assertFalse(s.updateApplicationState(a, ApplicationState.SUBMITTING, listOf(ApplicationState.WAITING_FOR_SUBMISSION)))
        assertEquals(0L, s.getApplicationTransitionTimeTo("a1", ApplicationState.SUBMITTED))
        assertTrue(s.updateJobIdAndState(a, "7", ApplicationState.SUBMITTED, listOf(ApplicationState.PENDING)))
        assertEquals(ApplicationState.SUBMITTED to "7", s.findApplication("a1").let { it.state to it.jobId() })
        assertEquals(ApplicationState.SUBMITTED to "7", a.state to a.jobId())
        assertTrue(s.getApplicationTransitionTimeTo("a1", ApplicationState.SUBMITTED) > 0)
        // a cluster keeps its options unless given, and its transition time while its state stays
        val stopped = s.getClusterTransitionTimeTo("c1", ClusterState.STOPPED)
        Thread.sleep(2)
        s.updateCluster("c1", ClusterState.STOPPED)
        s.updateClusterQueues("c1", listOf("q"))
        assertEquals(stopped, s.getClusterTransitionTimeTo("c1", ClusterState.STOPPED))
        s.updateCluster("c1", ClusterState.READY, "{}")
        assertEquals(cluster.copy(state = ClusterState.READY, queues = listOf("q"), options = "{}"), s.findCluster("c1"))
        // jobs: added once, updated in place, filtered, and deleted with their application
        s.addOrUpdateJob(job)
        s.addOrUpdateJob(job.copy(status = JobStatus("COMPLETED", "Done", "DONE")))
        s.addOrUpdateJob(job.copy(applicationId = "a2", jobId = "8", clusterId = "c2"))
        assertEquals(listOf("Done"), s.listJobs { clusterIds = listOf("c1") }.map { it.status.efStatus })
        assertEquals(listOf("7", "8"), s.listJobs().map { it.jobId })
        s.deleteApplication("a1")
        assertEquals(listOf("8"), s.listJobs().map { it.jobId })
        assertThrows<EntityNotFoundException> { s.findApplication("a1") }
        // SSM command outcomes
        s.addSsmCommandLog(SsmCommandData(Entity.APPLICATION, "a2", "SUBMIT", "c1", "cmd-2", "sbatch"))
        s.updateSsmCommandOutcome(Entity.APPLICATION, "a2", "SUBMIT", SsmCommandData.SsmOutcome.SUCCESS, "Submitted batch job 8")
        assertTrue(s.listRunningSsmCommands("c1").isEmpty())
        assertEquals("Submitted batch job 8", s.loadSsmCommandLog(Entity.APPLICATION, "a2", "SUBMIT")?.message)
        s.deleteSsmCommandLog(Entity.APPLICATION, "a2", "SUBMIT")
        assertEquals(null, s.loadSsmCommandLog(Entity.APPLICATION, "a2", "SUBMIT"))
    }
}
