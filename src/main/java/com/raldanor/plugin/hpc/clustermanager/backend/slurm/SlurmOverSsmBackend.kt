/*
 * Runs Slurm operations on a remote cluster by sending shell commands over SSM. Submission and job
 * refresh are asynchronous: submit and refreshJobs launch a command whose outcome is stored as a
 * command log keyed by entity, id and operation name, and checkSubmission or the next refreshJobs
 * call reads that log and acts on it. Queries and job control run their command synchronously and
 * parse or log the returned text. The helpers at the bottom build a new SsmBackend, parser or task
 * object on each call, so only the container and connection params are shared between calls.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.RemoteApplication
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.CommandFailureException
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmAsyncTasks
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.HpcConfigOptions
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.SubmittedJobData

class SlurmOverSsmBackend(
    private val container: PluginContainer,
    private val connectionParams: SsmConnectionParams
) : SlurmBackend {

    private val log = container.log()

    // Runs the script through a login shell of the given remote user
    private fun runAsUser(user: String, scriptPath: String) = "sudo su - $user \"$scriptPath\" "

    override fun submit(application: ApplicationData) {
        val remoteApp = remoteApplication(application)
        // The state moves to SUBMITTING only from WAITING_FOR_SUBMISSION. When the update reports
        // no change, the method returns before anything is launched, so a repeated call does not
        // send a second submit command.
        val changed = container.applicationManager().updateApplicationState(
            application,
            ApplicationState.SUBMITTING,
            listOf(ApplicationState.WAITING_FOR_SUBMISSION)
        )
        if (!changed) return
        val message = "Submission failed for application ${application.id}"
        try {
            // The launch is recorded under APPLICATION, the application id and "SUBMIT".
            // checkSubmission loads the log by that same key.
            ssmAsyncTasks(application.clusterId).launch(
                Entity.APPLICATION,
                application.id,
                "SUBMIT",
                runAsUser(application.remoteUser, remoteApp.remoteSubmitJobScriptPath())
            )
        } catch (e: Exception) {
            // Only a failure to launch the command ends up here; a script that fails on the remote
            // host is seen later in checkSubmission as an ERROR outcome.
            log.error(message, e)
            container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
        }
        log.debug("[SSM] Submit command sent for application ${application.id}")
    }

    override fun checkSubmission(application: ApplicationData) {
        container.storage().loadSsmCommandLog(Entity.APPLICATION, application.id, "SUBMIT")
            ?.let { command ->
                when (command.outcome) {
                    SsmCommandData.SsmOutcome.SUCCESS -> {
                        // The job id is read from the stored command output. A missing message
                        // makes requireNotNull throw an IllegalArgumentException.
                        val jobId = jobId(log, requireNotNull(command.message) { "no message stored for successful SSM command ${command.commandId}" })
                        log.debug("Job id $jobId submitted for application ${application.id}")
                        // When the manager refuses the registration, the job that was just
                        // submitted is killed so that it does not keep running in Slurm untracked.
                        if (!container.applicationManager().registerJobSubmission(application, jobId)) jobKill(listOf(jobId))
                    }
                    SsmCommandData.SsmOutcome.ERROR -> {
                        log.error("Application submission failed for application ${application.id} with error ${command.message}")
                        container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
                    }
                    // The command is still running, so nothing changes; a later call checks again.
                    // This method never deletes the SUBMIT log.
                    SsmCommandData.SsmOutcome.RUNNING -> {}
                }
            } ?: {
                log.error("SUBMIT command log not found for application ${application.id}")
                container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
            }()
    }

    override suspend fun refreshJobs(clusterId: String) {
        val operation = "REFRESH_JOBS"
        val cluster = parallelCluster(clusterId)
        // A finished log is consumed and deleted before a new command is launched. A RUNNING log
        // returns early, so at most one refresh command per cluster is in flight. With no log, the
        // method goes straight to the launch.
        container.storage().loadSsmCommandLog(Entity.CLUSTER, clusterId, operation)
            ?.let { command ->
                log.debug("refreshJobs: found command ${command.commandId} with outcome ${command.outcome}")
                when (command.outcome) {
                    SsmCommandData.SsmOutcome.SUCCESS -> {
                        try {
                            // Any exception, including a null message hitting !!, is caught and
                            // logged, so the log is still deleted and a fresh command is still
                            // launched.
                            jobStateUpdater().process(clusterId, jobInfoParser().parseMultiple(command.message!!))
                        } catch (e: Exception) {
                            container.log().error("refreshJobs failed for cluster $clusterId", e)
                        }
                        deleteSsmCommandLog(command)
                    }
                    SsmCommandData.SsmOutcome.ERROR -> {
                        log.error("Job info retrieval for cluster $clusterId failed: ${command.message}")
                        deleteSsmCommandLog(command)
                    }
                    // A previous command is still in progress: do not launch another one
                    SsmCommandData.SsmOutcome.RUNNING -> return
                }
            }
        log.debug("refreshJobs: launching SSM command")
        // The cluster's bucket and role ARNs and the configured maximum output length come from
        // the options and environment on every call.
        ssmAsyncTasks(clusterId).launchWithS3Fallback(
            Entity.CLUSTER,
            clusterId,
            operation,
            slurmCommands().jobInfo(slurmBin = slurmBinPath),
            cluster.options.bucketArn,
            cluster.options.s3RoleArn,
            ssmMaxOutputLength()
        )
    }

    private fun deleteSsmCommandLog(command: SsmCommandData) {
        container.storage().deleteSsmCommandLog(
            command.entity,
            command.entityId,
            command.operation
        )
    }

    override fun jobInfo(jobId: String): SubmittedJobData? {
        val result = try {
            ssmBackend.runCommand(
                slurmCommands().jobInfo(jobId, slurmBinPath)
            )
        } catch (e: CommandFailureException) {
            // On command failure the captured output is still parsed, so the parser can receive
            // error text instead of the method throwing.
            e.output
        }
        return jobInfoParser().parse(result)
    }


    override fun hostInfo(hostName: String, clusterId: String): HostData =
        ssmBackend.runCommand(slurmCommands().hostInfo(hostName, slurmBinPath)).let {
            // first() throws NoSuchElementException when the parser yields no host.
            HostsInfoParser(log).parse(it, clusterId).first()
        }

    override fun listHosts(clusterId: String): List<HostData> =
        ssmBackend.runCommand(slurmCommands().hostsStates(slurmBinPath)).let {
            HostsInfoParser(log).parse(it, clusterId)
        }

    override fun listQueues(clusterId: String): List<QueueData> =
        ssmBackend.runCommand(
            slurmCommands().queuesState(slurmBinPath),
            slurmCommands().jobsStates(slurmBinPath),
        ).let {
            QueuesInfoParser(log).parse(it, clusterId)
        }

    override fun jobHistory(jobId: String): String =
        handleCommand(slurmCommands().jobHistory(jobId, slurmBinPath))

    override fun jobHold(jobIds: List<String>) {
        handleCommand(slurmCommands().jobHold(jobIds, slurmBinPath)).also {
            log.info("Holding jobs $jobIds returned result [$it]")
        }
    }

    override fun jobKill(jobIds: List<String>) {
        handleCommand(slurmCommands().jobKill(jobIds, slurmBinPath)).also {
            log.info("Killing jobs $jobIds returned result [$it]")
        }
    }

    override fun jobOutput(jobId: String): String =
        handleCommand(slurmCommands().jobOutput(jobId, slurmBinPath))

    override fun jobRelease(jobIds: List<String>) {
        handleCommand(slurmCommands().jobRelease(jobIds, slurmBinPath)).also {
            log.info("Releasing jobs $jobIds returned result [$it]")
        }
    }

    /**
     * The getter builds a new SsmBackend on every access.
     */
    private val ssmBackend
        get() = SsmBackend(container, connectionParams)

    /**
     * The path is read from the environment on each access, so a changed setting applies from the
     * next command.
     */
    private val slurmBinPath
        get() = HpcConfigOptions.HpcStringConfigOptions.HPCC_SLURM_BIN_PATH.value(container.environment())

    /**
     * A failing command returns its output instead of throwing. jobHold, jobKill and jobRelease
     * therefore log error text as their result, and jobHistory and jobOutput return it to the
     * caller.
     */
    private fun handleCommand(commandToRun: String) =
        try {
            ssmBackend.runCommand(commandToRun)
        } catch (e: CommandFailureException) {
            e.output
        }

    private fun ssmAsyncTasks(clusterId: String) = SsmAsyncTasks(container, clusterId, ssmBackend)

    /**
     * This returns the SlurmCommands object itself rather than a new instance.
     */
    private fun slurmCommands() = SlurmCommands

    private fun jobInfoParser() = JobInfoParser(log)

    private fun jobStateUpdater() = JobStateUpdater(container)

    /**
     * The cluster record is looked up in storage on each call; refreshJobs takes its S3 options
     * from it.
     */
    private fun parallelCluster(clusterId: String) = ParallelCluster(container.storage().findCluster(clusterId))

    private fun ssmMaxOutputLength() =
        HpcConfigOptions.HpcIntConfigOptions.HPCC_SSM_OUTPUT_MAX_LENGTH.value(container.environment())

    private fun remoteApplication(application: ApplicationData): RemoteApplication =
        RemoteApplication(container, application)

}
