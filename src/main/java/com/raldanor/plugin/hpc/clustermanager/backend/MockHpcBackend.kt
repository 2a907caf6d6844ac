package com.raldanor.plugin.hpc.clustermanager.backend

import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.FileType
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.HostResource
import com.raldanor.plugin.hpc.common.model.HostStatus
import com.raldanor.plugin.hpc.common.model.HostUsage
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.remoteuser.LocalUserAsRemoteUserMapper
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class MockHpcBackend(val storage: Storage) : HpcBackend {

    override fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ClusterState> {
        TODO()
    }

    override fun clusterFromTemplate(clusterTemplate: ClusterTemplate, input: Map<String, String>): ClusterData {
        val clusterId = UUID.randomUUID().toString()
        return ClusterData(
            id = clusterId, name = "Cluster $clusterId", state = ClusterState.CREATING,
            backendName = "mock", scheduler = "SLURM",
            tags = emptyList(), adminAcl = AclData(
                priority = AclData.AclPriority.ALLOW,
                acl = listOf("allow-to[applications:admin]", "admin-only")
            ),
            remoteUserMapper = LocalUserAsRemoteUserMapper()
        ).also {
            storage.addCluster(it)
        }
    }

    override fun importedCluster(cluster: ClusterData, input: Map<String, String>): ClusterData {
        TODO()
    }

    override fun clusterData(cluster: ClusterData): ClusterData = cluster

    fun createCluster(cluster: ClusterData): ClusterData {
        storage.updateCluster(cluster.id, state = ClusterState.CREATING)
        val updated = cluster.copy(state=ClusterState.CREATING)
        // Simulated provisioning: the cluster becomes READY after one minute
        Timer("Creating Cluster ${cluster.id}", false).schedule(object : TimerTask() {
            override fun run() {
                storage.updateCluster(cluster.id, state = ClusterState.READY)
            }
        }, 60_000)
        return updated
    }

    fun updateCluster(cluster: ClusterData): ClusterData {
        TODO()
    }

    fun deleteCluster(cluster: ClusterData): ClusterData {
        storage.updateCluster(cluster.id, state = ClusterState.DELETING)
        val updated = cluster.copy(state=ClusterState.DELETING)
        // Simulated teardown: the cluster becomes DELETED after one minute
        Timer("Deleting Cluster ${cluster.id}", false).schedule(object : TimerTask() {
            override fun run() {
                storage.updateCluster(cluster.id, state = ClusterState.DELETED)
            }
        }, 60_000)
        return updated
    }

    fun stopCluster(cluster: ClusterData): ClusterData {
        TODO()
    }

    fun startCluster(cluster: ClusterData): ClusterData {
        TODO()
    }

    override fun refreshClusters(clusters: List<ClusterData>) {
        TODO("Not yet implemented")
    }

    override suspend fun refreshJobs(clusterId: String) {
        TODO("Not yet implemented")
    }

    override fun listHosts(clusterId: String): List<HostData> = listOf(
        HostData("host1", clusterId, 1,
            HostStatus("busy","busy","busy","ALLOCATED"), listOf(
                HostResource("Features", "(null)"),
                HostResource("tmp", "123456789 MB"),
                HostResource("mem", "123456789", mapOf("max" to "123456789")),
                HostResource("r1m", "123456789")
            ), 1, HostUsage(1)
        ),
        HostData("host2", clusterId, 1,
            HostStatus("busy","busy","busy","ALLOCATED"), listOf(
                HostResource("Features", "(null)"),
                HostResource("tmp", "123456789 MB"),
                HostResource("mem", "123456789", mapOf("max" to "123456789")),
                HostResource("r1m", "123456789")
            ), 1, HostUsage(1)
        )
    )

    override fun hostInfo(hostName: String, clusterId: String): HostData =
        HostData(
            hostName, clusterId, 1,
            HostStatus("busy","busy","busy","ALLOCATED"), listOf(
                HostResource("Features", "dcv"),
                HostResource("tmp", "999"),
                HostResource("mem", "2048", mapOf("max" to "4096")),
                HostResource("r1m", "1.0")
            ), 1, HostUsage(1)
        )

    override fun listQueues(clusterId: String): List<QueueData> = listOf(
        QueueData("normal", clusterId, "up", 6, 2, 2,2),
        QueueData("special", clusterId, "down", 12, 3, 1, 5)
    )

    fun prepareApplication(application: ApplicationData) {
    }

    override fun prepareRemoteForSubmit(application: ApplicationData) {
        TODO("Not yet implemented")
    }

    fun copyDataFromLocal(application: ApplicationData) {
        TODO("Not yet implemented")
    }

    override fun submit(application: ApplicationData) {
        val jobId = UUID.randomUUID().toString()
        val start = System.currentTimeMillis()
        val updated = SubmittedJobData(
            jobId, null,  "mock", "mock", "mock", "mock", start, null,
            1_634_720_791, JobStatus("mockGridStatus", "Running","RUN"), "mock",
            "mock", "mock", null, "mock", "mock", "mock"
        )
        storage.addOrUpdateJob(JobInfo(application, updated))
    }
    override fun getSubmitCommand(application: ApplicationData): String {
        TODO()
    }

    override fun checkSubmission(application: ApplicationData) {
        TODO("Not yet implemented")
    }

    override fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String =
        when (action) {
            JobAction.KILL -> {jobKill(jobIds); ""}
            JobAction.HOLD -> {jobHold(jobIds); ""}
            JobAction.RELEASE -> {jobRelease(jobIds); ""}
            JobAction.OUTPUT -> jobOutput(jobIds.first())
            JobAction.HISTORY -> jobHistory(jobIds.first())
        }

    private fun jobHistory(jobId: String): String = """
            JobID    JobName  Partition    Account  AllocCPUS      State ExitCode 
            ------------ ---------- ---------- ---------- ---------- ---------- -------- 
            $jobId
        """.trimIndent()

    private fun jobOutput(jobId: String): String = "Mock output for job $jobId"

    private fun jobHold(jobIds: List<String>) {
        updateJobStatus(jobIds, JobStatus("SUSPENDED", "Suspended", "PSUSP"))
    }

    private fun updateJobStatus(jobIds: List<String>, status: JobStatus) {
        storage.listJobs().filter { it.jobId in jobIds }.forEach {
            storage.updateJob(it.copy(status = status))
        }
    }

    private fun jobRelease(jobIds: List<String>) {
        updateJobStatus(jobIds, JobStatus("RUNNING", "Running","RUN"))
    }

    private fun jobKill(jobIds: List<String>) {
        updateJobStatus(jobIds, JobStatus("CANCELLED", "Exit","EXIT"))
    }

    override fun listJobActions(clusterId: String, jobId: String): List<JobAction> =
        when (jobInfo(clusterId, jobId)?.status?.efStatus) {
            "Running" -> listOf(JobAction.KILL, JobAction.OUTPUT, JobAction.HISTORY)
            "Suspended" -> listOf(JobAction.KILL, JobAction.RELEASE, JobAction.OUTPUT, JobAction.HISTORY)
            "Pending" -> listOf(JobAction.KILL, JobAction.HOLD, JobAction.HISTORY)
            else -> emptyList()
        }

    override fun jobInfo(clusterId: String, jobId: String): SubmittedJobData? = null

    override fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo> =
        listOf(SpoolerFileInfo(FileType.FILE, LocalDateTime.now().atZone(ZoneId.of("UTC")), "1024", "fileName"))

    override fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String) {
        TODO()
    }

    override fun deleteRemoteData(application: ApplicationData) {
        TODO()
    }
}
