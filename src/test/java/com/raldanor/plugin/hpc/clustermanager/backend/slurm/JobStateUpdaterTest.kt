package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.fake
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

/**
 * Slurm's job list applied to the stored jobs and applications.
 */
class JobStateUpdaterTest {
    private val updated: MutableList<JobInfo> = Collections.synchronizedList(mutableListOf())
    private val added: MutableList<JobInfo> = Collections.synchronizedList(mutableListOf())
    private val old = System.currentTimeMillis() - 3_600_000
    private val running = JobStatus("RUNNING", "Running", "RUN")

    private fun application(id: String, clusterId: String, state: ApplicationState) = ApplicationData(state, null, id, clusterId, "alice",
        SpoolerData("spooler://s", "s", "/s"), emptyMap(), JobInputData(jobName = "job", input = ""), "alice").apply { jobId("12") }

    private fun stored(jobId: String, lastUpdatedTime: Long, status: JobStatus = running) = JobInfo(applicationId = "a1", jobId = jobId,
        jobName = "job", owner = "alice", queue = "q1", clusterId = "c1", spoolerUri = "spooler://s", executionHost = "h",
        lastUpdatedTime = lastUpdatedTime, status = status)

    private fun reported(jobId: String) = SubmittedJobData(baseJobId = "12", jobId = jobId, remoteUser = "alice", project = "",
        queue = "q1", executionHost = "h", status = running, totalCpuUsage = "1", memoryUsage = "", swapUsage = "", account = "",
        executionDirectory = "", reason = "None")

    private val storage: Storage = fake { name, a ->
        when (name) {
            "listJobs" -> listOf(stored("12_1", old), stored("50", old), stored("51", old, JobStatus("COMPLETED", "Done", "DONE")),
                stored("52", System.currentTimeMillis()))
            "listApplications" -> listOf(application("a1", "c1", ApplicationState.SUBMITTED),
                application("a2", "c1", ApplicationState.COMPLETED), application("a3", "c2", ApplicationState.SUBMITTED))
            "updateJob" -> updated.add(a[0] as JobInfo).let { }
            "addOrUpdateJob" -> added.add(a[0] as JobInfo).let { }
            else -> throw UnsupportedOperationException(name)
        }
    }
    private val container: PluginContainer = fake { name, _ ->
        when (name) {
            "storage" -> storage
            "log" -> Log(LoggerFactory.getLogger("test"))
            "environment" -> emptyMap<String, String>()
            else -> throw UnsupportedOperationException(name)
        }
    }

    @Test
    fun endsLostJobsAndUpdatesTheSubmittedApplicationsJobs() {
        runBlocking { JobStateUpdater(container).process("c1", listOf(reported("12_1"), reported("12_2"))) }
        // only the running job that Slurm no longer reports and that was not updated within the TTL is done
        assertEquals(listOf("50"), updated.map { it.jobId })
        assertEquals("Done", updated[0].status.efStatus)
        // the reported jobs of the cluster's submitted application are stored with it
        assertEquals(setOf("a1/12_1", "a1/12_2"), added.map { "${it.applicationId}/${it.jobId}" }.toSet())
    }
}
