/*
 * Routes cluster-management requests either to a ParallelClusterBackend or to a Slurm-over-SSM
 * backend. Cluster lifecycle, templates, spool browsing and data transfer go to the
 * ParallelClusterBackend, which is built once per instance. Job, host, queue and submission work
 * goes to a SlurmOverSsmBackend, which is built anew on each call from the stored cluster's SSM
 * connection parameters. Before reaching the head node, several methods derive a
 * ParallelClusterState and check canExecuteCommands; when it fails they return an unavailable
 * host, an empty list or a message instead. Most public methods are wrapped in measureTime with a
 * label matching the method name.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.slurm.SlurmCommands
import com.raldanor.plugin.hpc.clustermanager.backend.slurm.SlurmOverSsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmAsyncTasks
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.HpcConfigOptions
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SubmittedJobData

class ParallelClusterSlurmBackend(private val container: PluginContainer) : ParallelClusterSchedulerBackend {

    /**
     * Created once and shared; parallelClusterBackend() exposes this same instance, so cluster
     * refreshes use it too.
     */
    private val parallelClusterBackend: ParallelClusterBackend = DefaultParallelClusterBackend(container)
    private val storage = container.storage()
    private val log = container.log()

    /**
     * The state check and the fallback both use the cluster loaded from storage; the fallback host
     * records the common state's enum name in upper case, not the ParallelCluster state.
     */
    override fun hostInfo(hostName: String, clusterId: String): HostData {
        val cluster = storage.findCluster(clusterId)
        return if (parallelClusterState(cluster).canExecuteCommands())
            slurmBackend(clusterId).hostInfo(hostName, clusterId)
        else
            HostData.createUnavailableHost(hostName, clusterId,cluster.state.name.uppercase())
    }

    /**
     * Each lifecycle method wraps the ClusterData as a ParallelCluster, delegates, and converts
     * the result back with clusterData(); nothing is written to storage here, so callers must
     * persist the returned value.
     */
    override fun createCluster(cluster: ClusterData): ClusterData =
        measureTime(log, "createCluster") {
            parallelClusterBackend.createCluster(cluster.parallelCluster()).clusterData()
        }

    override fun updateCluster(cluster: ClusterData): ClusterData =
        measureTime(log, "updateCluster") {
            parallelClusterBackend.updateCluster(cluster.parallelCluster()).clusterData()
        }

    override fun deleteCluster(cluster: ClusterData): ClusterData =
        measureTime(log, "deleteCluster") {
            parallelClusterBackend.deleteCluster(cluster.parallelCluster()).clusterData()
        }

    override fun stopCluster(cluster: ClusterData): ClusterData =
        measureTime(log, "stopCluster") {
            parallelClusterBackend.stopCluster(cluster.parallelCluster()).clusterData()
        }

    override fun startCluster(cluster: ClusterData): ClusterData =
        measureTime(log, "startCluster") {
            parallelClusterBackend.startCluster(cluster.parallelCluster()).clusterData()
        }

    /**
     * Map keys pass through unchanged, while each value is cast to ParallelClusterState and
     * reduced to its common state; any other value type would throw ClassCastException.
     */
    override fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ClusterState> =
        measureTime(log, "clusterList") {
            parallelClusterBackend.clusterList(profileName = profileName,
                                               region = region,
                                               roleArn = roleArn)
                .mapValues { (it.value as ParallelClusterState).commonState() }
        }

    override fun prepareApplication(application: ApplicationData) =
        measureTime(log, "prepareApplication") {
            parallelClusterBackend.prepareApplication(application)
        }

    /**
     * Converts each ClusterData and hands the whole list to ParallelClusterState.refresh together
     * with the shared backend.
     */
    override fun refreshClusters(clusters: List<ClusterData>) {
        refreshPClusters(clusters.map { it.parallelCluster() })
    }

    /**
     * SSM async tasks are checked before Slurm jobs are refreshed, so both steps act on the same
     * cluster state at that moment.
     */
    override suspend fun refreshJobs(clusterId: String) {

        val cluster = parallelCluster(clusterId)
        checkSSMTasks(cluster)
        slurmBackend(clusterId).refreshJobs(clusterId)
    }

    /**
     * Does nothing unless the cluster's state allows commands; any exception is logged and
     * swallowed, so a failed check never stops the job refresh in refreshJobs.
     */
    private suspend fun checkSSMTasks(cluster: ParallelCluster) =
        measureTime(log, "checkSsmAsyncTasks") {
            if (cluster.state.canExecuteCommands()) {
                try {
                    val ssmAsyncTasks = cluster.ssmAsyncTasks(container)
                    ssmAsyncTasks.check()
                } catch (e: Exception) {
                    container.log().error("SSM async tasks check failed for cluster " + cluster.id, e)
                }
            }
        }

    private fun refreshPClusters(clusters: List<ParallelCluster>) =
        ParallelClusterState.Companion.refresh(container, parallelClusterBackend(), clusters)

    /**
     * Builds the cluster purely from the given input map, without calling the backend and without
     * timing.
     */
    override fun importedCluster(cluster: ClusterData, input: Map<String, String>): ClusterData {
        return ParallelCluster(cluster, input).clusterData()
    }

    /**
     * The template must be a ParallelClusterTemplate, or the cast throws; the raw input map is
     * wrapped as creation parameters.
     */
    override fun clusterFromTemplate(clusterTemplate: ClusterTemplate,
                                     input: Map<String, String>
    ): ClusterData =
        measureTime(log, "clusterFromTemplate") {
            parallelClusterBackend
                .clusterFromTemplate(clusterTemplate as ParallelClusterTemplate, ParallelClusterCreationParameters(input))
                .clusterData()
        }

    /**
     * Returns null when clusterInfo finds nothing; otherwise the queue names are replaced by names
     * from listQueues, which reads the stored cluster by id and yields an empty list when commands
     * cannot run.
     */
    override fun clusterData(cluster: ClusterData): ClusterData? =
        measureTime(log, "clusterData") {
            parallelClusterBackend.clusterInfo(cluster.parallelCluster())?.clusterData()?.copy(
                queues = listQueues(cluster.id).map { it.name })
        }

    override fun browseRspooler(application: ApplicationData,
                                path: String,
                                sortBy: String
    ): List<SpoolerFileInfo> =
        measureTime(log, "browseRspooler") {
            parallelClusterBackend.browseRspooler(application, path, sortBy)
        }

    override fun copyToLocalSpooler(application: ApplicationData,
                                    fileNames: String,
                                    path: String,
                                    localSpooler: String
    ) {
        measureTime(log, "copyToLocalSpooler") {
            parallelClusterBackend.copyToLocalSpooler(application, fileNames, path, localSpooler)
        }
    }

    override fun deleteRemoteData(application: ApplicationData) =
        measureTime(log, "deleteRemoteData") {
            parallelClusterBackend.deleteRemoteData(application)
        }

    override fun submit(application: ApplicationData) =
        measureTime(log, "submit") {
            slurmBackend(application.clusterId).submit(application)
        }

    override fun prepareRemoteForSubmit(application: ApplicationData) =
        measureTime(log, "prepareRemoteForSubmit") {
            parallelClusterBackend.prepareSubmit(application)
        }

    override fun copyDataFromLocal(application: ApplicationData) =
        measureTime(log, "copyDataFromLocal") {
            parallelClusterBackend.copyDataFromLocal(application)
        }

    /**
     * Only builds the command string and runs nothing; paths come from RemoteApplication, and the
     * Slurm bin path is read from the environment on each call.
     */
    override fun getSubmitCommand(application: ApplicationData): String {
        val remote = RemoteApplication(container, application)
        return SlurmCommands.submitJob(
            jobName = remote.jobName(),
            jobScriptPath = remote.remoteEnvironmentScriptPath(),
            slurmBin = slurmBinPath(),
            workdir = remote.remoteSpoolerPath(),
            queue = application.jobInput.queue,
            comment = application.jobInput.project,
            host = application.jobInput.host,
            submitOptions = application.jobInput.submitopts,
            stdout = application.jobInput.stdout,
            stderr = application.jobInput.stderr
        )
    }

    override fun checkSubmission(application: ApplicationData) =
        measureTime(log, "checkSubmission") {
            slurmBackend(application.clusterId).checkSubmission(application)
        }

    /**
     * Returns an empty list when the stored cluster's state does not allow commands; otherwise it
     * queries Slurm.
     */
    override fun listHosts(clusterId: String): List<HostData> =
        measureTime(log, "listHosts") {
            if (parallelClusterState(clusterId).canExecuteCommands())
                slurmBackend(clusterId).listHosts(clusterId)
            else emptyList<HostData>()
        }

    /**
     * Matches the job's efStatus exactly and case-sensitively; any other value, for example "Done"
     * or "running", yields only VIEW_DETAILS. No timing or cluster state check is done here.
     */
    override fun listJobActions(clusterId: String, jobId: String): List<JobAction> =
        when (storage.findJob(clusterId, jobId).status.efStatus) {
            "Running" -> listOf(JobAction.KILL, JobAction.HISTORY, JobAction.OUTPUT, JobAction.VIEW_DETAILS)
            "Suspended" -> listOf(JobAction.KILL, JobAction.RELEASE, JobAction.HISTORY, JobAction.VIEW_DETAILS)
            "Pending" -> listOf(JobAction.KILL, JobAction.HOLD, JobAction.HISTORY, JobAction.VIEW_DETAILS)
            else -> listOf(JobAction.VIEW_DETAILS)
        }

    override fun listQueues(clusterId: String): List<QueueData> =
        measureTime(log, "listQueues") {
            val cluster = storage.findCluster(clusterId)
            if (parallelClusterState(cluster).canExecuteCommands())
                slurmBackend(clusterId).listQueues(clusterId)
            else emptyList()
        }

    override fun jobInfo(clusterId: String, jobId: String): SubmittedJobData? =
        measureTime(log, "jobInfo") {
            slurmBackend(clusterId).jobInfo(jobId)
        }


    /**
     * The state check sits inside the try, so a failing storage lookup is logged too; an exception
     * or a null Slurm result both end as "".
     */
    override fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String =
        measureTime(log, "jobAction") {
            val errorMessage = "job action ${action.name} failed on cluster $clusterId"
            val output = try {
                if (!parallelClusterState(storage.findCluster(clusterId)).canExecuteCommands())
                    // This bare return inside the lambda compiles only because measureTime is
                    // inline, so the message is returned straight from jobAction.
                    return "Command ${action.name} can not be executed on cluster $clusterId"

                slurmBackend(clusterId).jobAction(jobIds, action)
            } catch (exception: Exception) {
                log.error(errorMessage, exception)
                null
            } ?: ""
            output
        }

    /**
     * The three overloads chain id → stored ClusterData → SSM connection params → a new
     * SlurmOverSsmBackend; nothing is cached between calls.
     */
    private fun slurmBackend(clusterId: String) =
        slurmBackend(storage.findCluster(clusterId))

    private fun slurmBackend(clusterData: ClusterData) =
        slurmBackend(clusterData.parallelCluster().connectionParams())

    private fun slurmBackend(options: SsmConnectionParams) =
        SlurmOverSsmBackend(container, options)

    /**
     * Uses the same connection params as the Slurm backend, so async tasks and Slurm commands
     * reach the same target.
     */
    private fun ParallelCluster.ssmAsyncTasks(container: PluginContainer) =
        SsmAsyncTasks(
            container,
            id,
            SsmBackend(container, this.connectionParams())
        )

    private fun ClusterData.parallelCluster(): ParallelCluster =
        ParallelCluster(this)

    private fun parallelCluster(clusterId: String): ParallelCluster =
        ParallelCluster(storage.findCluster(clusterId))

    override fun parallelClusterBackend(): ParallelClusterBackend = parallelClusterBackend

    /**
     * Read from the container environment on each call; it is only used when building submit
     * commands.
     */
    private fun slurmBinPath() =
        HpcConfigOptions.HpcStringConfigOptions.HPCC_SLURM_BIN_PATH.value(container.environment())

    /**
     * Derived from the ClusterData on each call and never cached, so it always reflects what
     * storage returned at that moment.
     */
    private fun parallelClusterState(clusterData: ClusterData) =
        ParallelClusterState.from(clusterData)

    private fun parallelClusterState(clusterId: String) =
        parallelClusterState(storage.findCluster(clusterId))
    
}
