/*
 * Moves an application's job data and spooler files between the local host, the cluster's S3
 * bucket and the cluster's remote host, and deletes them again. Local commands run through
 * AwsCommandExecutor with temporary credentials narrowed by an S3 session policy. Remote-side work
 * is sent over SSM as scripts run as the application's remote user. copyDataFromLocal chains the
 * local-to-S3 and S3-to-remote copies as ParallelClusterDataTransferStep objects in a
 * ParallelClusterDataTransferStepSequence, so a step whose transfer fails marks the application
 * ERROR and earlier steps are undone. The helpers at the bottom build a fresh collaborator on each
 * call, so operations share nothing beyond the container.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.AwsCommandExecutor
import com.raldanor.plugin.hpc.clustermanager.backend.aws.RemoteCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmAsyncTasks
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.Entity
import java.util.UUID

class ParallelClusterDataTransfer(
    val container: PluginContainer
) {
    private val log = container.log()

    /**
     * First step of copyDataFromLocal. Its transfer counts as successful when tryAndLog yields a
     * non-null value. Its rollback removes what reached S3 by running the S3 delete scripts.
     */
    private fun copyApplicationDataFromLocalToS3Step() = ParallelClusterDataTransferStep(
        container = container,
        description = "copyApplicationDataFromLocalToS3",
        transfer = { application ->
            tryAndLog(container.log(), "copyApplicationDataFromLocalToS3 failed for application ${application.id}") {
                copyApplicationDataFromLocalToS3(application)
            } != null
        },
        rollback = { application ->
            tryAndLog(container.log(), "copyApplicationDataFromLocalToS3 failed for application ${application.id}") {
                deleteDataFromS3(application)
            } != null
        }
    )

    /**
     * Second step of copyDataFromLocal. The backend operation is recorded as
     * COPYING_DATA_TO_REMOTE inside the same tryAndLog block, before the remote copy is started.
     * The rollback deletes the spooler and job data from the remote host over SSM.
     */
    private fun copyApplicationDataFromS3ToRemoteDirStep() = ParallelClusterDataTransferStep(
        container = container,
        description = "copyApplicationDataFromS3ToRemoteDirStep",
        transfer = { application ->
            tryAndLog(container.log(), "copyApplicationDataFromLocalToS3 failed for application ${application.id}") {
                container.storage().updateApplicationBackendOperation(
                    application = application,
                    backendOperation = "COPYING_DATA_TO_REMOTE"
                )
                copyApplicationDataFromS3ToRemoteDir(application)
            } != null
        },
        rollback = { application ->
            tryAndLog(container.log(), "copyApplicationDataFromLocalToS3 failed for application ${application.id}") {
                deleteDataFromRemoteDir(application)
            } != null
        }
    )

    /**
     * Builds one local shell command from the job-data and spooler upload scripts joined with ";"
     * and runs it as the application owner. Credentials come from assuming the cluster's S3 role
     * with a put-object session policy built for the bucket ARN and this application's job and
     * spooler S3 paths.
     */
    fun copyApplicationDataFromLocalToS3(application: ApplicationData) {
        val startTimestamp = System.currentTimeMillis()
        val description = "copyApplicationDataFromLocalToS3"
        try {
            // copy application data to the S3 bucket
            val copyDataCommand = listOf(
                parallelClusterJobData(application).copyApplicationDataFromLocalToS3Script(),
                remoteSpooler(application).copyApplicationDataFromLocalToS3Script()
            ).joinToString(";")
            val cluster = cluster(application)
            val remoteApplication = remoteApplication(application)
            // apply logs the policy at debug level and passes the same string on unchanged as the
            // policy argument.
            awsCommandExecutor().execute(
                owner = application.owner,
                awsCredentials = temporaryCredentials(
                    profileName = cluster.options.profileName,
                    region = cluster.options.region,
                    roleArn = cluster.options.s3RoleArn,
                    policy = policyProvider().createS3PutObjectSessionPolicy(
                        cluster.options.bucketArn,
                        remoteApplication.s3JobPath(),
                        remoteApplication.s3SpoolerPath()
                    ).apply { log.debug("applied policy: $this") }
                ),
                command = copyDataCommand
            )

            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - startTimestamp} " +
                    "msec with outcome SUCCESS")
        } catch (ex: Exception) {
            // Failure is logged with the elapsed time, exception class and message, then rethrown
            // unchanged, so the caller (here possibly a step's tryAndLog block) still receives it.
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - startTimestamp} " +
                    "msec with outcome FAILURE, exception ${ex::class} and error " +
                    "message ${ex.message}")
            throw ex
        }
    }

    /**
     * Runs on the remote host rather than locally. The two download scripts are joined by newlines
     * into one script. RemoteCommand wraps that script to run as the remote user in
     * /home/<user>/.ef, with credentials from the S3 role limited by a get/delete session policy
     * for this application's job and spooler paths. The resulting command list is joined with ";"
     * into one string for SsmAsyncTasks.launch, tagged with Entity.APPLICATION, the application id
     * and COPYTOREMOTE. The SUCCESS log below is written as soon as launch returns.
     */
    fun copyApplicationDataFromS3ToRemoteDir(application: ApplicationData) {
        val startTimestamp = System.currentTimeMillis()
        val description = "copyDataToRemoteDir"
        try {
            val cluster = cluster(application)
            // sync the remote host with the S3 bucket
            val copyDataCommand = listOf(
                parallelClusterJobData(application).copyApplicationDataFromS3ToRemoteDirScript(),
                remoteSpooler(application).copyApplicationDataFromS3ToRemoteDirScript()
            ).joinToString("\n")

            val remoteUser = application.remoteUser
            val remoteApplication = remoteApplication(application)
            ssmAsyncTasks(cluster)
                .launch(
                    Entity.APPLICATION, application.id, "COPYTOREMOTE",
                    remoteCommand().runScriptAsUserWithCredentials(
                        script = copyDataCommand,
                        user = remoteUser,
                        workDir = "/home/$remoteUser/.ef",
                        roleArn = cluster.options.s3RoleArn,
                        policy = policyProvider().createS3GetDeleteObjectSessionPolicy(
                            cluster.options.bucketArn,
                            remoteApplication.s3JobPath(),
                            remoteApplication.s3SpoolerPath()
                        )
                    ).joinToString(";")
                )

            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - startTimestamp} " +
                    "msec with outcome SUCCESS")
        } catch (ex: Exception) {
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - startTimestamp} " +
                    "msec with outcome FAILURE, exception ${ex::class} and error " +
                    "message ${ex.message}")
            throw ex
        }
    }

    /**
     * Two-leg copy back to the local host. First, the remote host uploads the requested files
     * under path into the spooler S3 area over SSM, using a put-object policy on the spooler path.
     * Then a local command downloads them into localSpooler, using a get/delete policy on the same
     * path.
     */
    fun copyFilesToLocalSpooler(
        application: ApplicationData,
        remoteFiles: String,
        path: String,
        localSpooler: String
    ) {
        val startTimestamp = System.currentTimeMillis()
        val description = "copyFilesToLocalSpooler"
        try {
            val cluster = cluster(application)
            val remoteApplication = remoteApplication(application)
            // One uuid is generated per call and passed to both the upload and the download
            // script, so both scripts receive the same value.
            val uuid = randomUUID()
            // copy the data from the remote application spooler to the cluster s3 bucket
            val remoteSpooler = remoteSpooler(application)

            val backend = ssmBackend(cluster)
            // runScriptAsUserWithCredentials returns a list of command strings. toTypedArray and
            // the spread operator pass them to runCommand as separate varargs. The local download
            // starts only after runCommand returns without throwing.
            backend.runCommand(
                *remoteCommand().runScriptAsUserWithCredentials(
                    script = remoteSpooler.copyFilesFromRemoteDirToS3Script(
                        remoteFiles,
                        path,
                        uuid
                    ),
                    user = application.remoteUser,
                    workDir = "/home/${application.remoteUser}/.ef",
                    roleArn = cluster.options.s3RoleArn,
                    policy = policyProvider().createS3PutObjectSessionPolicy(
                        cluster.options.bucketArn,
                        remoteApplication.s3SpoolerPath()
                    )
                ).toTypedArray()
            )

            // copy the data from the cluster S3 bucket to the local host
            awsCommandExecutor()
                .execute(
                    owner = application.owner,
                    awsCredentials = temporaryCredentials(
                        profileName = cluster.options.profileName,
                        region = cluster.options.region,
                        roleArn = cluster.options.s3RoleArn,
                        policy = policyProvider().createS3GetDeleteObjectSessionPolicy(
                            cluster.options.bucketArn,
                            remoteApplication.s3SpoolerPath()
                        )
                    ),
                    command = remoteSpooler.copyFilesFromS3ToLocalDirScript(uuid, localSpooler)
                )

            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - startTimestamp} " +
                    "msec with outcome SUCCESS")
        } catch (ex: Exception) {
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - startTimestamp} " +
                    "msec with outcome FAILURE, exception ${ex::class} and error " +
                    "message ${ex.message}")
            throw ex
        }
    }

    /**
     * Runs the upload step and then the S3-to-remote step. The Boolean result of the sequence is
     * dropped, so a failure shows through the application's ERROR state and the rollbacks, not
     * through this method's return.
     */
    fun copyDataFromLocal(application: ApplicationData) {
        ParallelClusterDataTransferStepSequence(
            container,
            copyApplicationDataFromLocalToS3Step(),
            copyApplicationDataFromS3ToRemoteDirStep()
        ).execute(application)
    }

    /**
     * Deletes remote-host data first and S3 data second. If the remote deletion throws, the S3
     * deletion is skipped, and the exception is rethrown after the failure is logged.
     */
    fun deleteRemoteData(application: ApplicationData) {
        val startTimestamp = System.currentTimeMillis()
        val description = "deleteRemoteData for application ${application.id}"
        try {
            deleteDataFromRemoteDir(application)
            deleteDataFromS3(application)
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - startTimestamp} " +
                    "msec with outcome SUCCESS")

        } catch (ex: Exception) {
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - startTimestamp} " +
                    "msec with outcome FAILURE, exception ${ex::class} and error " +
                    "message ${ex.message}")
            throw ex
        }
    }

    /**
     * Both delete scripts go to the remote host in a single runCommand call, spooler first, then
     * job data.
     */
    private fun deleteDataFromRemoteDir(application: ApplicationData) {
        val cluster = cluster(application)
        val remoteSpooler = remoteSpooler(application)
        val jobData = parallelClusterJobData(application)
        ssmBackend(cluster).runCommand(
            remoteSpooler.deleteRemoteHostSpoolerScript(),
            jobData.deleteRemoteHostJobDataScript()
        )
    }

    /**
     * The S3 delete scripts run locally through bash, one execBash call each, spooler first. No
     * temporary credentials are built here, unlike the copy paths.
     */
    private fun deleteDataFromS3(application: ApplicationData) {
        val remoteSpooler = remoteSpooler(application)
        val jobData = parallelClusterJobData(application)
        shellCommand().execBash(cmd = remoteSpooler.deleteS3SpoolerScript())
        shellCommand().execBash(cmd = jobData.deleteS3JobDataScript())
    }

    private fun shellCommand() = ShellCommand
    private fun cluster(application: ApplicationData): ParallelCluster = cluster(container.storage(), application)
    private fun remoteCommand(): RemoteCommand = RemoteCommand(log)
    private fun remoteSpooler(application: ApplicationData) = ParallelClusterRemoteSpooler(container, application)
    private fun parallelClusterJobData(application: ApplicationData) = ParallelClusterJobData(container, application)
    private fun remoteApplication(application: ApplicationData) = RemoteApplication(container, application)

    private fun awsCommandExecutor() =
        AwsCommandExecutor(log, container.serviceExecutor())

    /**
     * Returns the provider's credentials map, which execute receives as awsCredentials.
     */
    private fun temporaryCredentials(profileName: String, region: String, roleArn: String, policy: String) =
        TemporaryCredentialsProvider(
            container = container,
            profileName = profileName,
            region = region,
            roleArn = roleArn,
            policy = policy
        ).credentialsMap()

    /**
     * Builds its own SsmBackend for the cluster, separate from any other SsmBackend created in the
     * same operation.
     */
    private fun ssmAsyncTasks(cluster: ParallelCluster) = SsmAsyncTasks(
        container,
        cluster.id,
        ssmBackend(cluster)
    )

    private fun ssmBackend(cluster: ParallelCluster) = SsmBackend(
        connectionParams = cluster.connectionParams(),
        container = container
    )

    private fun policyProvider() = S3SessionPoliciesProvider()

    private fun randomUUID() = UUID.randomUUID().toString()
}
