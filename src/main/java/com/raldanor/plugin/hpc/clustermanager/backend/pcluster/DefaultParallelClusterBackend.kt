/*
 * Carries out ParallelCluster operations by building a new command-line client for each call and
 * turning the outcome into a cluster state. Each cluster call gets temporary credentials from the
 * cluster's profile, region and pcluster role, then runs `pcluster version` to choose the 2.x or
 * 3.x client before issuing the command. The create, update, delete, stop and start methods log
 * any failure and return a copy in ERROR state instead of throwing; clusterInfo and clusterList
 * let exceptions through. Submission preparation is a polled state machine: prepareSubmit reads
 * the stored backend operation, starts an asynchronous copy on the first call, and later inspects
 * the stored SSM command log of the remote copy.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import java.util.UUID

class DefaultParallelClusterBackend(val container: PluginContainer) : ParallelClusterBackend {

    /**
     * Builds only the in-memory cluster record; nothing is created remotely until createCluster is
     * called with the result.
     */
    override fun clusterFromTemplate(template: ParallelClusterTemplate, input: ParallelClusterCreationParameters): ParallelCluster {
        require(input.clusterName.isNotBlank()) { "Cluster name must not be blank" }
        // Each run of characters other than letters, digits and hyphens becomes one hyphen, so
        // template "Big GPU.v2" gives "Big-GPU-v2-<uuid>"; the id is then cut to 60 characters,
        // and a UUID with its leading hyphen takes 37 of them.
        val clusterId = "${template.name}-${UUID.randomUUID()}".replace("[^a-zA-Z0-9-]+".toRegex(), "-").take(60)
        return ParallelCluster(
            id = clusterId,
            label = input.clusterName,
            state = ParallelClusterState.WaitingForOperation.WAITING_FOR_CREATION,    // initial cluster state
            backendName = template.backend,
            scheduler = template.config.scheduler,
            queues = template.config.queues,
            acl = AclData(select = listOf("allow-to[applications:admin]", "admin-only"), priority = AclData.AclPriority.ALLOW),
            remoteUserMapper = input.remoteUserMapper,
            options = ParallelCluster.ParallelClusterOptions(
                profileName = template.profileName,
                region = template.config.awsRegion,
                config = template.rawConfig,
                bucketArn = template.bucketArn,
                ssmRoleArn = template.ssmRoleArn,
                s3RoleArn = template.s3RoleArn,
                pclusterRoleArn = template.pclusterRoleArn
            )
        )
    }

    override fun prepareApplication(application: ApplicationData) {
        // If prepare throws, the state update below is never requested.
        RemoteScript(container).prepare(application)
        // PREPARING is passed as the accompanying state list of the PENDING transition.
        container.applicationManager().updateApplicationState(application, ApplicationState.PENDING, listOf(ApplicationState.PREPARING))
    }

    override fun createCluster(cluster: ParallelCluster): ParallelCluster {
        return try {
            // `with` lets region and config resolve against the cluster options.
            with(cluster.options) {
                parallelClusterClient(cluster)
                    .createCluster(region, config!!, cluster.id)
            }
            // CREATING only records that the command returned without an exception; clusterInfo
            // later reports the real status.
            cluster.copy(state = ParallelClusterState.CREATING)
        } catch (exc: Exception) {
            container.log().error("Cluster creation failed for cluster ${cluster.id}", exc)
            cluster.copy(state = ParallelClusterState.ERROR)
        }
    }

    // returns data about an existing cluster
    override fun clusterInfo(cluster: ParallelCluster): ParallelCluster? {
        // Not wrapped in try, so failures in credentials, the version lookup or the CLI reach the
        // caller; a null result means no data came back for the cluster, and the method then
        // returns null.
        val clusterInfo: ParallelClusterInfo? = parallelClusterClient(cluster).clusterInfo(cluster)
        // The status is mapped through efState, and the stack ARN and head-node instance id are
        // copied into the options.
        return if (clusterInfo != null) cluster.copy(
            state = clusterInfo.status.efState,
            options = cluster.options.copy(cloudformationStackArn = clusterInfo.cloudformationStackArn,
                instanceId = clusterInfo.masterInstanceId)
        )
        else null
    }

    // returns data about all existing clusters
    override fun clusterList(profileName: String, region: String, roleArn: String) : Map<String, ParallelClusterState>  {
        val log = container.log()
        // The start time is only used in the failure log line.
        val start = System.currentTimeMillis()
        try {
            return parallelClusterClient(temporaryCredentialsProvider(profileName, region, roleArn)).clusterList(region)
        } catch (ex: Exception) {
            // only failures are reported
            log.debug("MONITORING: clusterList executed in ${System.currentTimeMillis() - start} msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}")
            // Rethrown after logging, so callers still see the original exception.
            throw ex
        }
    }

    override fun browseRspooler(application: ApplicationData, path: String, sortBy: String,) : List<SpoolerFileInfo> {
        return remoteSpooler(application).browseRspooler(path, sortBy)
    }

    override fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String) {
        dataTransfer().copyFilesToLocalSpooler(application, fileNames, path, localSpooler)
    }

    override fun deleteCluster(cluster: ParallelCluster): ParallelCluster {
        return try {
            // Deletion needs only region and id, not the raw config.
            parallelClusterClient(cluster).deleteCluster(cluster.options.region, cluster.id)
            cluster.copy(state = ParallelClusterState.DELETING)
        } catch (exc: Exception) {
            container.log().error("Cluster deletion failed for cluster ${cluster.id}", exc)
            cluster.copy(state = ParallelClusterState.ERROR)
        }
    }

    override fun updateCluster(cluster: ParallelCluster): ParallelCluster {
        return try {
            with(cluster.options) {
                parallelClusterClient(cluster)
                    .updateCluster(region, config!!, cluster.id)
            }
            cluster.copy(state = ParallelClusterState.UPDATING)
        } catch (exc: Exception) {
            container.log().error("Cluster update failed for cluster ${cluster.id}", exc)
            cluster.copy(state = ParallelClusterState.ERROR)
        }
    }

    override fun stopCluster(cluster: ParallelCluster): ParallelCluster {
        return try {
            with(cluster.options) {
                parallelClusterClient(cluster).stopCluster(region, cluster.id)
            }
            cluster.copy(state = ParallelClusterState.STOPPING)
        } catch (exc: Exception) {
            container.log().error("Cluster stop failed for cluster ${cluster.id}", exc)
            cluster.copy(state = ParallelClusterState.ERROR)
        }
    }

    override fun startCluster(cluster: ParallelCluster): ParallelCluster {
        return try {
            with(cluster.options) {
                parallelClusterClient(cluster).startCluster(region, cluster.id)
            }
            cluster.copy(state = ParallelClusterState.STARTING)
        } catch (exc: Exception) {
            container.log().error("Cluster start failed for cluster ${cluster.id}", exc)
            cluster.copy(state = ParallelClusterState.ERROR)
        }
    }

    override fun deleteRemoteData(application: ApplicationData) {
        dataTransfer().deleteRemoteData(application)
    }

    override fun copyDataFromLocal(application: ApplicationData) {
        dataTransfer().copyDataFromLocal(application)
    }

    /**
     * Constants are persisted by name through updateApplicationBackendOperation and parsed back by
     * name in prepareSubmit, so renaming one breaks matching of stored values.
     */
    enum class BackendOperation {
        UNKNOWN, NONE, COPYING_DATA_TO_S3, COPYING_DATA_TO_REMOTE
    }

    /**
     * Meant to be called repeatedly for the same application; each call advances at most one step
     * based on the stored backend operation.
     */
    override fun prepareSubmit(application: ApplicationData) {
        val backendOperation = when {
            application.backendOperation != null -> {
                // Exact name match: a stored "COPYING_DATA_TO_S3" gives that constant, while
                // "copying" or any other unknown string gives UNKNOWN.
                BackendOperation.values().firstOrNull { it.name == application.backendOperation } ?: BackendOperation.UNKNOWN
            }
            else -> {
                BackendOperation.NONE
            }
        }
        when(backendOperation) {
            BackendOperation.NONE -> {
                // Start copying the local data asynchronously
                container.serviceExecutor().executeAsynchronously(
                    "\${EF_ROOT}/plugins/hpc/services/parallelcluster.actions.xml", // name of the service
                    "//parallelcluster.actions/application.copyDataFromLocal", // name of the service action
                    mapOf("application_id" to application.id))
                // Storing the new operation makes the next call take the empty branch instead of
                // launching the copy again.
                container.storage().updateApplicationBackendOperation(application, BackendOperation.COPYING_DATA_TO_S3.name)
            }
            BackendOperation.COPYING_DATA_TO_S3 -> {}   //do nothing
            // Reached only once the stored operation has been set to COPYING_DATA_TO_REMOTE
            // outside this method.
            BackendOperation.COPYING_DATA_TO_REMOTE -> checkRemoteCopyCompleted(application) // task completed or error
            BackendOperation.UNKNOWN -> {
                container.log().error("Application ${application.id} has a not recognized backend operation: ${application.backendOperation}")
                container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
            }
        }
    }

    /**
     * Reads the stored SSM command log under the key COPYTOREMOTE; a missing log is treated as a
     * failure of the application.
     */
    private fun checkRemoteCopyCompleted(application: ApplicationData) {
        val data = container.storage().loadSsmCommandLog(Entity.APPLICATION, application.id, "COPYTOREMOTE")
        if(data == null) {
            container.log().error("SUBMIT command log not found for application ${application.id}")
            container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
        }
        else {
            when(data.outcome) {
                SsmCommandData.SsmOutcome.SUCCESS -> {
                    // When the state update to WAITING_FOR_SUBMISSION (with PREPARING_REMOTE in
                    // its state list) returns false, the copied remote data is removed.
                    if(!container.applicationManager().updateApplicationState(application, ApplicationState.WAITING_FOR_SUBMISSION, listOf(ApplicationState.PREPARING_REMOTE)))
                        dataTransfer().deleteRemoteData(application)
                }
                SsmCommandData.SsmOutcome.ERROR -> {
                    container.log().error("SsmCommandData associated with ${application.id} is in ERROR state: ${data.message}")
                    container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
                    // On error the application is marked ERROR first, then its remote data is
                    // deleted.
                    dataTransfer().deleteRemoteData(application)
                }
                // A running copy leaves everything unchanged, so a later prepareSubmit call checks
                // again.
                SsmCommandData.SsmOutcome.RUNNING -> {} // do nothing
            }
        }
    }

    /**
     * A new helper is created on every call, so no transfer state is kept between calls.
     */
    private fun dataTransfer(): ParallelClusterDataTransfer {
        return ParallelClusterDataTransfer(container)
    }

    private fun remoteSpooler(application: ApplicationData) : ParallelClusterRemoteSpooler {
        return ParallelClusterRemoteSpooler(container, application)
    }

    private fun temporaryCredentialsProvider(profileName: String, region: String, roleArn: String) : TemporaryCredentialsProvider {
        return TemporaryCredentialsProvider(container, profileName, region, roleArn)
    }

    private fun parallelClusterClient(cluster: ParallelCluster) : ParallelClusterClient {
        // Cluster operations always use the pcluster role ARN from the cluster options.
        return parallelClusterClient(temporaryCredentialsProvider(cluster.options.profileName, cluster.options.region, cluster.options.pclusterRoleArn))
    }

    private fun parallelClusterClient(credentialsProvider: TemporaryCredentialsProvider) : ParallelClusterClient {
        // The installed version is looked up on every client build: "2.11.4" selects the 2.x
        // client, and any output not starting with "2" selects the 3.x client.
        return if(parallelClusterInstalledVersion().startsWith("2"))
            ParallelCluster2Cli(container.log(), credentialsProvider)
        else
            ParallelCluster3Cli(container.log(), credentialsProvider)
    }

    /**
     * Returns the installed ParallelCluster version
     */
    private fun parallelClusterInstalledVersion(): String {
        val command = "pcluster version"
        // This spawns a bash process each time, so every cluster operation pays for one extra
        // command.
        val result = shellCommand().execBash(cmd = command)
        // A non-zero exit throws; inside the cluster methods' try blocks this ends as an ERROR
        // state.
        if (result.exitValue != 0) throw Exception("Cannot retrieve pcluster version: command failed with error ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
        return result.stdout.trim()
    }

    private fun shellCommand() = ShellCommand
}
