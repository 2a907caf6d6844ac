package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.clustermanager.backend.aws.RemoteCommand
import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Backend
import com.raldanor.plugin.hpc.fake
import com.raldanor.plugin.hpc.common.model.HostResource
import com.raldanor.plugin.hpc.common.model.HostStatus
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.QueueData
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

/**
 * The Slurm command lines, and the parsers of their output (scontrol, squeue, sinfo).
 */
class SlurmOutputTest {
    private val log = Log(LoggerFactory.getLogger("test"))

    @Test
    fun parsesScontrolNodes() {
        val hosts = HostsInfoParser(log).parse("""
            NodeName=q1-dy-c5-1 Arch=x86_64 CPUAlloc=1 CPUTot=2 CPULoad=0.45 ActiveFeatures=dynamic,c5 RealMemory=983 AllocMem=200 State=MIXED+CLOUD TmpDisk=10 Partitions=q1
            NodeName=q1-dy-c5-2 CPUAlloc=0 CPUTot=2 CPULoad=N/A RealMemory=983 AllocMem=0 State=IDLE+CLOUD+POWERED_DOWN TmpDisk=0 Partitions=q1
            slurm_load_node error: Unable to contact slurm controller
        """.trimIndent(), "c1")
        assertEquals(listOf("q1-dy-c5-1", "q1-dy-c5-2"), hosts.map { it.name })
        with(hosts[0]) {
            assertEquals(listOf("c1", 2, 2, 1), listOf(clusterId, ncpus, jobSlots, usage.runningJobs))
            assertEquals(HostStatus("ok", "ok", "ok", "MIXED+CLOUD"), status)
            assertEquals(listOf(HostResource("Features", "dynamic,c5"), HostResource("tmp", "10"),
                HostResource("mem", "783", mapOf("max" to "1030750208")), HostResource("r1m", "0.45")), resources)
        }
        assertEquals("registered", hosts[1].status.base)
    }

    @Test
    fun parsesSqueueJobs() {
        val jobs = JobInfoParser(log).parseMultiple("""
            F=12 i=12_1 u=alice k=proj P=q1 m=1G d=0 t=R N=q1-dy-c5-1 V=2024-03-01T10:00:00 S=2024-03-01T10:00:05 C=2 a=acct Z=/home/alice r=None
            F=13 i=13 u=bob k=(null) P=q1 m=0 d=0 t=PD N= V=yesterday S=N/A C=1 a=acct Z=/home/bob r=JobHeldUser
            F=14 i=14 u=bob k=(null) P=q1 m=0 d=0 t=CD N= V=N/A S=N/A C=1 a=acct Z=/home/bob r=None
            slurm_load_jobs error: Invalid job id specified
        """.trimIndent())
        assertEquals(3, jobs.size)
        with(jobs[0]) {
            assertEquals(listOf("12", "12_1", "alice", "proj", "q1", "q1-dy-c5-1", "acct", "/home/alice"),
                listOf(baseJobId, jobId, remoteUser, project, queue, executionHost, account, executionDirectory))
            assertEquals(LocalDateTime.parse("2024-03-01T10:00:00").toInstant(ZoneOffset.UTC).toEpochMilli(), submissionTime)
            assertEquals(JobStatus("RUNNING", "Running", "RUN"), status)
        }
        // a held pending job is suspended; a date that cannot be parsed is left out
        assertEquals(JobStatus("PENDING", "Suspended", "PSUSP"), jobs[1].status)
        assertNull(jobs[1].submissionTime)
        assertNull(jobs[1].executionTime)
        assertEquals(JobStatus("COMPLETED", "Done", "DONE"), jobs[2].status)
        assertNull(JobInfoParser(log).parse("slurm_load_jobs error: Invalid job id specified"))
    }

    @Test
    fun parsesSinfoPartitionsWithSqueueStates() {
        val queues = QueuesInfoParser(log).parse("""
            PartitionName=q1,PartitionState=up
            PartitionName=gpu,PartitionState=down
            PartitionName=bad,PartitionState=up,extra
            PartitionName=q1,JobId=12,JobState=RUNNING
            PartitionName=q1,JobId=13,JobState=PENDING
            PartitionName=q1,JobId=14,JobState=SUSPENDED
            PartitionName=gpu,JobId=15,JobState=COMPLETED
        """.trimIndent(), "c1")
        assertEquals(listOf(QueueData("q1", "c1", "up", 3, 1, 1, 1), QueueData("gpu", "c1", "down", 1, 0, 0, 0)), queues)
    }

    @Test
    fun readsTheSqueueOutputBackThroughTheHeadNodesGzipAndBase64() {
        val squeue = (1..100).joinToString("\n") { "F=$it i=$it u=alice k=(null) P=q1 m=0 d=0 t=PD N= V=N/A S=N/A C=1 a=acct Z=/home/alice r=None" }
        val remote = RemoteCommand(log)
        // base64 wraps its lines; the output is short enough to come back directly rather than through S3
        val script = remote.fallbackOutputToS3("cat", "arn:aws:s3:::bucket", "key", 100000).joinToString("\n")
        val output = ProcessBuilder("bash", "-c", script).start().run {
            outputStream.use { it.write(squeue.toByteArray()) }
            inputStream.bufferedReader().readText()
        }
        assertEquals(squeue, remote.parseOutputWithFallbackToS3(output, S3Backend(fake { _, _ -> null }, fake { _, _ -> null })))
    }

    @Test
    fun buildsCommandLines() {
        fun String.words() = trim().split(Regex("\\s+")).joinToString(" ")
        assertEquals("/opt/slurm/bin/sbatch --exclusive --chdir /w --partition q1 --comment proj -o out.txt -Jjob_1 2>&1 < /j/env_script.sh",
            SlurmCommands.submitJob("job_1", "/j/env_script.sh", "/opt/slurm/bin", "/w", "q1", "proj", "", "--exclusive", "out.txt", null).words())
        assertEquals("sbatch -Jjob_1 2>&1 < /j/env_script.sh", SlurmCommands.submitJob("job_1", "/j/env_script.sh").words())
        // squeue prints the fields the job parser reads
        assertEquals("/b/squeue --noheader --states=all -j 12 --format='$SLURM_JOB_FORMAT' 2>&1", SlurmCommands.jobInfo("12", "/b"))
        assertTrue(SlurmCommands.jobInfo().startsWith("squeue --noheader --states=all --all "))
        assertEquals("/b/scancel 12,13 2>&1", SlurmCommands.jobKill(listOf("12", "13"), "/b"))
        assertEquals("scontrol release 12 2>&1", SlurmCommands.jobRelease(listOf("12")))
        assertThrows(IllegalArgumentException::class.java) { SlurmCommands.jobHold(emptyList()) }
    }
}
