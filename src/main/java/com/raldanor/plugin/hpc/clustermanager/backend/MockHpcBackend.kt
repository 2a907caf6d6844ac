/*
 * Implements the backend interface entirely on top of the Storage: its clusters, applications and
 * jobs exist only as stored records, and every operation is a state write. Each cluster operation
 * stores a transient state at once and schedules a Timer task that stores the final state after
 * delay(). refreshClusters maps each waiting state onto one of those operations. Applications
 * advance through prepareApplication, copyDataFromLocal, submit and checkSubmission, and
 * refreshJobs later completes the stored job. Hosts, queues and spooler listings are fixed values
 * built on each call.
 */
package com.raldanor.plugin.hpc.clustermanager.backend

import com.raldanor.plugin.hpc.clustermanager.backend.slurm.SlurmCommands
import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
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
import com.raldanor.plugin.hpc.common.model.StringRange
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.remoteuser.LocalUserAsRemoteUserMapper
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Stand-in for AWS ParallelCluster and the Slurm head node, which are not rebuilt here: the backend of every
 * cluster whose backend name is not "pc_slurm". Its clusters, applications and jobs live in the plug-in's storage
 * only, and its operations move their states on after one minute, as a real cluster would.
 */
class MockHpcBackend(val storage: Storage) : HpcBackend {

    // The time its operations take: one minute, or the milliseconds of the system property hpc.mock.delay
    private fun delay() = java.lang.Long.getLong("hpc.mock.delay", 60_000)

    // The clusters the mock runs: the stored ones that are not on ParallelCluster
    override fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ClusterState> =
        storage.listClusters().filter { it.backendName != "pc_slurm" }.associate { it.id to it.state }

    /**
     * Builds a new cluster record without storing it. Its state is WAITING_FOR_CREATION, which
     * refreshClusters turns into a createCluster call. Its backend name "mock" keeps it in
     * clusterList.
     */
    override fun clusterFromTemplate(clusterTemplate: ClusterTemplate, input: Map<String, String>): ClusterData {
        // A fresh random id is used for both the id and the label, so two clusters from the same
        // template never share either.
        val clusterId = UUID.randomUUID().toString()
        return ClusterData(
            id = clusterId, label = "Cluster $clusterId", state = ClusterState.WAITING_FOR_CREATION,
            backendName = "mock", scheduler = "SLURM",
            queues = clusterTemplate.templateInfo.queues, acl = AclData(
                priority = AclData.AclPriority.ALLOW,
                select = listOf("allow-to[applications:admin]", "admin-only")
            ),
            remoteUserMapper = LocalUserAsRemoteUserMapper()
        )
    }

    // An imported cluster is already up, with the mock's queues
    override fun importedCluster(cluster: ClusterData, input: Map<String, String>): ClusterData =
        cluster.copy(state = ClusterState.READY, queues = listQueues(cluster.id).map { it.name })

    /**
     * Returns the cluster unchanged: there is no remote side to query, so the caller's copy is all
     * there is.
     */
    override fun clusterData(cluster: ClusterData): ClusterData = cluster

    override fun createCluster(cluster: ClusterData): ClusterData {
        // Storage is written before the copy is built, so the stored record and the returned value
        // agree on CREATING until the timer fires.
        storage.updateCluster(cluster.id, state = ClusterState.CREATING)
        val updated = cluster.copy(state=ClusterState.CREATING)
        // Simulated provisioning: the cluster becomes READY after one minute
        Timer("Creating Cluster ${cluster.id}", false).schedule(object : TimerTask() {
            override fun run() {
                // Runs on the timer's own thread after delay(). Callers holding the returned
                // CREATING copy see READY only by reading storage again.
                storage.updateCluster(cluster.id, state = ClusterState.READY)
            }
        }, delay())
        return updated
    }

    /**
     * Same pattern as createCluster through transition: UPDATING now, then READY.
     */
    override fun updateCluster(cluster: ClusterData): ClusterData = transition(cluster, ClusterState.UPDATING, ClusterState.READY)

    override fun deleteCluster(cluster: ClusterData): ClusterData {
        // Same ordering as createCluster: storage first, then the matching copy.
        storage.updateCluster(cluster.id, state = ClusterState.DELETING)
        val updated = cluster.copy(state=ClusterState.DELETING)
        // Simulated teardown: the cluster becomes DELETED after one minute
        Timer("Deleting Cluster ${cluster.id}", false).schedule(object : TimerTask() {
            override fun run() {
                storage.updateCluster(cluster.id, state = ClusterState.DELETED)
            }
        }, delay())
        return updated
    }

    override fun stopCluster(cluster: ClusterData): ClusterData = transition(cluster, ClusterState.STOPPING, ClusterState.STOPPED)

    override fun startCluster(cluster: ClusterData): ClusterData = transition(cluster, ClusterState.STARTING, ClusterState.READY)

    // Simulated operation: the cluster is in the transient state now, and in the final one after one minute
    private fun transition(cluster: ClusterData, now: ClusterState, after: ClusterState): ClusterData {
        storage.updateCluster(cluster.id, state = now)
        // Every call creates its own Timer, named after the transient state and cluster id. Two
        // operations on one cluster each write their final state, in whichever order their delays
        // expire.
        Timer("${now.name} Cluster ${cluster.id}", false).schedule(object : TimerTask() {
            override fun run() {
                storage.updateCluster(cluster.id, state = after)
            }
        }, delay())
        // The copy carries the transient state only. The final state is written to storage alone,
        // never to an object the caller holds.
        return cluster.copy(state = now)
    }

    // Starts the operations the clusters wait for
    override fun refreshClusters(clusters: List<ClusterData>) {
        clusters.forEach {
            // Clusters in any other state, including the transient and final ones, are skipped.
            // Calling this again while an operation runs does not start it twice.
            when (it.state) {
                ClusterState.WAITING_FOR_CREATION -> createCluster(it)
                ClusterState.WAITING_FOR_UPDATE -> updateCluster(it)
                ClusterState.WAITING_FOR_DELETION -> deleteCluster(it)
                ClusterState.WAITING_FOR_STOP -> stopCluster(it)
                ClusterState.WAITING_FOR_START -> startCluster(it)
                else -> Unit
            }
        }
    }

    // Simulated execution: a running job is done one minute after its submission
    override suspend fun refreshJobs(clusterId: String) {
        // The one-minute age here is a fixed 60,000 ms, not delay(). For example, a job submitted
        // at 1,000,000 ms completes on the first refresh at or after 1,060,000 ms.
        val now = System.currentTimeMillis()
        // A job without a submission time falls back to now, and now <= now - 60,000 is false.
        // Such a job is never completed here.
        storage.listJobs { clusterIds = listOf(clusterId) }
            .filter { it.status.efStatus == "Running" && (it.submissionTime ?: now) <= now - 60_000 }
            .forEach { storage.updateJob(it.copy(status = JobStatus("COMPLETED", "Done", "DONE"), lastUpdatedTime = now)) }
    }

    /**
     * Two hosts that differ only in name, the same for every cluster id.
     */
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

    /**
     * Any host name is accepted: it is echoed back with fixed resources.
     */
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

    /**
     * The same two queues for every cluster. importedCluster takes the queue names from here.
     */
    override fun listQueues(clusterId: String): List<QueueData> = listOf(
        QueueData("normal", clusterId, "up", 6, 2, 2,2),
        QueueData("special", clusterId, "down", 12, 3, 1, 5)
    )

    override fun prepareApplication(application: ApplicationData) {
        // PREPARING is passed as the only state in the list. Nothing is copied for the mock.
        storage.updateApplicationState(application, ApplicationState.PENDING, listOf(ApplicationState.PREPARING))
    }

    /**
     * Delegates, so both calls make the same single state update.
     */
    override fun prepareRemoteForSubmit(application: ApplicationData) = copyDataFromLocal(application)

    // The mock's remote side is the storage: there is no data to copy, the application is ready for submission
    override fun copyDataFromLocal(application: ApplicationData) {
        storage.updateApplicationState(application, ApplicationState.WAITING_FOR_SUBMISSION, listOf(ApplicationState.PREPARING_REMOTE))
    }

    override fun submit(application: ApplicationData) {
        // Stops when the state update returns false, so a second submit for the same application
        // adds no second job.
        if (!storage.updateApplicationState(application, ApplicationState.SUBMITTING, listOf(ApplicationState.WAITING_FOR_SUBMISSION))) return
        val jobId = UUID.randomUUID().toString()
        val start = System.currentTimeMillis()
        // The random id fills both id fields. The job record is tied to the application by the
        // JobInfo below, which is how checkSubmission finds it.
        val updated = SubmittedJobData(
            jobId, jobId,  "mock", "mock", "mock", "mock", start, null,
            1_634_720_791, JobStatus("mockGridStatus", "Running","RUN"), "mock",
            "mock", "mock", StringRange("mock", "mock"), "mock", "mock", "mock"
        )
        // The job is stored before the application leaves SUBMITTING; checkSubmission completes
        // that step.
        storage.addOrUpdateJob(JobInfo(application, updated))
    }

    // The command a Slurm head node would be given
    override fun getSubmitCommand(application: ApplicationData): String = with(application.jobInput) {
        // The script name is fixed to "job_script". Queue, host, options and output paths come
        // straight from the application's job input.
        SlurmCommands.submitJob(jobName, "job_script", queue = queue, host = host, submitOptions = submitopts, stdout = stdout, stderr = stderr)
    }

    // The job that submit stored is the application's job
    override fun checkSubmission(application: ApplicationData) {
        // If no job is stored for the application, nothing changes and it stays SUBMITTING. The !!
        // throws if the stored job has no id.
        storage.listJobs { applicationIds = listOf(application.id) }.firstOrNull()?.let {
            storage.updateJobIdAndState(application, it.jobId!!, ApplicationState.SUBMITTED, listOf(ApplicationState.SUBMITTING))
        }
    }

    /**
     * The when covers every JobAction with no else branch. KILL, HOLD and RELEASE update storage
     * and return an empty string.
     */
    override fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String =
        when (action) {
            JobAction.KILL -> {jobKill(jobIds); ""}
            JobAction.HOLD -> {jobHold(jobIds); ""}
            JobAction.RELEASE -> {jobRelease(jobIds); ""}
            // first() throws NoSuchElementException on an empty id list. OUTPUT and HISTORY read
            // only the first id.
            JobAction.OUTPUT -> jobOutput(jobIds.first())
            JobAction.HISTORY -> jobHistory(jobIds.first())
            JobAction.VIEW_DETAILS, JobAction.NO_ACTION -> ""
        }

    /**
     * trimIndent strips the common leading indent, leaving a header, a rule line and the job id.
     */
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
        // Scans the stored jobs of every cluster. Ids with no stored job are ignored. Only the
        // status is replaced; lastUpdatedTime is left as it was.
        storage.listJobs().filter { it.jobId in jobIds }.forEach {
            storage.updateJob(it.copy(status = status))
        }
    }

    private fun jobRelease(jobIds: List<String>) {
        // Setting the status back to running lets refreshJobs complete the job on its next pass,
        // once the submission time is over a minute old.
        updateJobStatus(jobIds, JobStatus("RUNNING", "Running","RUN"))
    }

    private fun jobKill(jobIds: List<String>) {
        // The new status is no longer the running one, so refreshJobs leaves a killed job as it
        // is.
        updateJobStatus(jobIds, JobStatus("CANCELLED", "Exit","EXIT"))
    }

    /**
     * jobInfo in this class returns null, so the subject here is null and this falls to the empty
     * list.
     */
    override fun listJobActions(clusterId: String, jobId: String): List<JobAction> =
        when (jobInfo(clusterId, jobId)?.status?.efStatus) {
            "Running" -> listOf(JobAction.KILL, JobAction.OUTPUT, JobAction.HISTORY)
            "Suspended" -> listOf(JobAction.KILL, JobAction.RELEASE, JobAction.OUTPUT, JobAction.HISTORY)
            "Pending" -> listOf(JobAction.KILL, JobAction.HOLD, JobAction.HISTORY)
            else -> emptyList()
        }

    override fun jobInfo(clusterId: String, jobId: String): SubmittedJobData? = null

    /**
     * Path and sort order are ignored. The single entry has a size of "1024" and the current time
     * in UTC.
     */
    override fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo> =
        listOf(SpoolerFileInfo(FileType.FILE, LocalDateTime.now().atZone(ZoneId.of("UTC")), "1024", "fileName"))

    // Writes the listed files (one name a line), with mock content, into the local spooler
    override fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String) {
        // Blank lines are skipped, so "a.out\n\nb.err" writes two files. Each name is resolved
        // inside localSpooler, and writeText overwrites an existing file. It creates no
        // directories, so the spooler directory must already exist.
        fileNames.lines().filter { it.isNotBlank() }.forEach {
            File(localSpooler, it).writeText("Mock content of $path/$it for application ${application.id}\n")
        }
    }

    // The mock keeps no data on a remote side: there is nothing to delete
    override fun deleteRemoteData(application: ApplicationData) {
    }
}
