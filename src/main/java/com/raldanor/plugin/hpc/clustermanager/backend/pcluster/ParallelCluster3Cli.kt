/*
 * Drives the pcluster command-line tool through bash to describe, list, create, update, validate,
 * delete, stop and start clusters. Each operation builds a command string with single-quoted
 * arguments, runs it through execute with the map from credentialsProvider, and parses the JSON on
 * stdout with Gson into result types. Before any command that needs a configuration, the config
 * text is written to a new file under TMPDIR/templates. Most public operations wrap their work in
 * a try/catch that logs a MONITORING debug line with the elapsed time and rethrows. The two
 * validation methods run dry runs and turn any message other than the dry-run success text into an
 * exception.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommandResult
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterInfo.ParallelClusterHostStatus
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterInfo.ParallelClusterStatus
import com.raldanor.util.FileSystem
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import java.util.UUID

/**
 * Holds no state of its own beyond the logger and credentials provider, and every parse creates a
 * new Gson instance, so calls do not share data.
 */
internal class ParallelCluster3Cli(private val log: Log, private val credentialsProvider: TemporaryCredentialsProvider) : ParallelClusterClient {

    /**
     * Returns DELETED info when the CLI error message contains "does not exist", null for any
     * other non-zero exit, and otherwise a status mapped from the describe output. Unlike the
     * mutating operations, it logs no MONITORING line on success.
     */
    override fun clusterInfo(cluster: ParallelCluster): ParallelClusterInfo? {
        val monitoringDescriptor = "clusterInfo"
        val executionStartTime = System.currentTimeMillis()

        try {
            val command = describeClusterCommand(cluster.options.region, cluster.id)
            // failOnError is false so that a non-zero exit comes back here for inspection instead
            // of making execute throw.
            val result = execute(command, "describe-cluster", failOnError = false)

            if (result.exitValue != 0) {
                // The error body is parsed from stdout, not stderr, so its message must be JSON
                // that the CLI printed there.
                val errorResult = describeClusterResultError(result)
                return if (errorResult.message.contains("does not exist")) {
                    log.warn("Cluster ${cluster.id} is deleted")
                    ParallelClusterInfo(
                        status = ParallelClusterStatus.DELETED
                    )
                } else {
                    log.error(
                        "Cluster status retrieval for cluster ${cluster.id} failed with " +
                            "exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}"
                    )
                    null
                }
            }

            val describeClusterResult = describeClusterResult(result)
            // Matches the raw string exactly, with no uppercasing, while the host states below are
            // uppercased first. A value that matches no enum name becomes UNKNOWN instead of
            // failing.
            val clusterStatus = ParallelClusterStatus.values().firstOrNull {
                it.name == describeClusterResult.clusterStatus
            } ?: ParallelClusterStatus.UNKNOWN

            val headNodeStatus = ParallelClusterHostStatus.values().firstOrNull {
                // With no head node the compared value is null, which matches no enum name, so the
                // result is UNKNOWN.
                it.name == describeClusterResult.headNode?.state?.uppercase()
            } ?: ParallelClusterHostStatus.UNKNOWN

            val computeFleetStatus = ParallelClusterHostStatus.values().firstOrNull {
                it.name == describeClusterResult.computeFleetStatus.uppercase()
            } ?: ParallelClusterHostStatus.UNKNOWN
            val stackArn = describeClusterResult.cloudformationStackArn

            // Derives the reported status from both values, e.g. CREATE_COMPLETE with a STOPPED
            // fleet becomes STOPPED.
            val efClusterStatus = getEfClusterStatus(clusterStatus, computeFleetStatus)
            return when (efClusterStatus) {
                // For these in-progress and failed states the head node IP and instance id are
                // left out of the result.
                ParallelClusterStatus.CREATE_IN_PROGRESS,
                ParallelClusterStatus.CREATE_FAILED,
                ParallelClusterStatus.DELETE_IN_PROGRESS,
                ParallelClusterStatus.DELETE_FAILED -> {
                    ParallelClusterInfo(
                        status = efClusterStatus,
                        cloudformationStackArn = stackArn,
                        computeFleetStatus = computeFleetStatus,
                        masterServerStatus = headNodeStatus,
                    )
                }
                else -> {
                    // Either value may be null if the output has no head node section.
                    val privateIpAddress = describeClusterResult.headNode?.privateIpAddress
                    val instanceId = describeClusterResult.headNode?.instanceId
                    ParallelClusterInfo(
                        status = efClusterStatus,
                        cloudformationStackArn = stackArn,
                        masterServerStatus = headNodeStatus,
                        computeFleetStatus = computeFleetStatus,
                        masterPrivateIp = privateIpAddress,
                        masterInstanceId = instanceId,
                    )
                }
            }
        } catch (ex: Exception) {
            // The exception is logged at debug level only and rethrown, so the caller has to
            // handle it.
            val executionEndTime = System.currentTimeMillis()
            val exception = ex::class
            val message = ex.message
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome FAILURE, exception $exception and error message $message"
            )
            throw ex
        }
    }

    /**
     * Runs a create-cluster dry run under a random cluster name. A non-zero exit does not throw
     * here because checkDryRunErrors decides the outcome from the JSON message.
     */
    fun validateClusterConfig(
        region: String,
        config: String
    ) {
        val configFile = saveConfigFile(config)
        val command = validateClusterConfigCommand(region, configFile)
        val result = execute(command, "validate-config", failOnError = false)

        // Returns normally only when the message equals the dry-run success text; otherwise it
        // throws with the collected configurationValidationErrors.
        checkDryRunErrors(result, "configurationValidationErrors", "Cluster config validation failed with error")
    }

    /**
     * execute uses its default failOnError = true, so a non-zero exit throws an exception whose
     * message names the cluster.
     */
    override fun createCluster(
        region: String,
        config: String,
        name: String
    ) {
        val monitoringDescriptor = "createCluster"
        val executionStartTime = System.currentTimeMillis()

        try {
            val configFile = saveConfigFile(config)
            val command = createClusterCommand(region, name, configFile)
            // Passing name makes a failure message read, for example, "Clusters create failed for
            // cluster foo".
            execute(command, "create", name)

            val executionEndTime = System.currentTimeMillis()
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            val executionEndTime = System.currentTimeMillis()
            val exception = ex::class
            val message = ex.message
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome FAILURE, exception $exception and error message $message"
            )
            throw ex
        }
    }

    /**
     * Works like createCluster but runs update-cluster against the existing cluster name.
     */
    override fun updateCluster(
        region: String,
        config: String,
        name: String
    ) {
        val monitoringDescriptor = "updateCluster"
        val executionStartTime = System.currentTimeMillis()

        try {
            val configFile = saveConfigFile(config)
            val command = updateClusterCommand(region, name, configFile)
            execute(command, "update", name)

            val executionEndTime = System.currentTimeMillis()
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            val executionEndTime = System.currentTimeMillis()
            val exception = ex::class
            val message = ex.message
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome FAILURE, exception $exception and error message $message"
            )
            throw ex
        }
    }

    /**
     * Performs an update-cluster dry run against the named cluster; errors are read from the
     * updateValidationErrors key.
     */
    fun validateClusterUpdate(region: String, clusterName: String, config: String) {
        val configFile = saveConfigFile(config)
        val command = validateClusterUpdateCommand(region, clusterName, configFile)
        val result = execute(command, "validate-update", failOnError = false)

        checkDryRunErrors(result, "updateValidationErrors", "Cluster update validation failed with error")
    }

    /**
     * Parses stdout as an untyped map, so output that is not a JSON object makes Gson throw before
     * any check runs. For example, message "Invalid config" with two errors "a" and "b" gives
     * "<prefix>: Invalid config\n a\n b".
     */
    @Suppress("UNCHECKED_CAST")
    private fun checkDryRunErrors(
        result: ShellCommandResult,
        errorKey: String,
        errorPrefix: String
    ) {
        val resultJson: Map<String, *> = Gson().fromJson(result.stdout, Map::class.java) as Map<String, *>
        // A missing "message" key yields null, which differs from the success text and so produces
        // an exception whose text starts with "null".
        val messageCode = resultJson["message"]

        // expected message when DryRun succeeded
        if (messageCode != "Request would have succeeded, but DryRun flag is set.") {
            val exceptionMsgBuilder = StringBuilder().append(messageCode)

            // error messages to display
            if (resultJson.containsKey(errorKey)) {
                // A key that is present but not a list adds nothing beyond the top-level message.
                val errorList = resultJson[errorKey]

                if (errorList is List<*>) {
                    for (error in errorList) {
                        // Gson's untyped parsing turns JSON objects into LinkedTreeMap, so list
                        // entries of any other shape are skipped.
                        if (error is LinkedTreeMap<*, *>) {
                            exceptionMsgBuilder.append("\n " + error["message"])
                        }
                    }
                }
            }

            val errorMessage = "$errorPrefix: $exceptionMsgBuilder"
            // Strips this one sentence from the text; any other wording passes through unchanged.
            throw Exception(errorMessage.replace(" Stop the compute fleet with the pcluster update-compute-fleet command", ""))
        }
    }

    /**
     * Issues delete-cluster and returns once the command exits with code 0.
     */
    override fun deleteCluster(region: String, name: String) {
        val monitoringDescriptor = "deleteCluster"
        val executionStartTime = System.currentTimeMillis()

        try {
            val command = deleteClusterCommand(region, name)
            execute(command, "delete", name)

            val executionEndTime = System.currentTimeMillis()
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            val executionEndTime = System.currentTimeMillis()
            val exception = ex::class
            val message = ex.message
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome FAILURE, exception $exception and error message $message"
            )
            throw ex
        }
    }

    /**
     * Stopping is a compute-fleet status request (STOP_REQUESTED), not a cluster deletion.
     */
    override fun stopCluster(region: String, name: String) {
        val monitoringDescriptor = "stopCluster"
        val executionStartTime = System.currentTimeMillis()

        try {
            val command = stopClusterCommand(region, name)
            execute(command, "stop", name)

            val executionEndTime = System.currentTimeMillis()
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            val executionEndTime = System.currentTimeMillis()
            val exception = ex::class
            val message = ex.message
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome FAILURE, exception $exception and error message $message"
            )
            throw ex
        }
    }

    /**
     * Starting is the matching START_REQUESTED request on the compute fleet.
     */
    override fun startCluster(region: String, name: String) {
        val monitoringDescriptor = "startCluster"
        val executionStartTime = System.currentTimeMillis()

        try {
            val command = startClusterCommand(region, name)
            execute(command, "start", name)

            val executionEndTime = System.currentTimeMillis()
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            val executionEndTime = System.currentTimeMillis()
            val exception = ex::class
            val message = ex.message
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome FAILURE, exception $exception and error message $message"
            )
            throw ex
        }
    }

    /**
     * Maps each cluster name to the efState of its status. Unlike clusterInfo it does not apply
     * getEfClusterStatus, so fleet stop and start states are not reflected here. It logs no
     * MONITORING line on success.
     */
    override fun clusterList(region: String): Map<String, ParallelClusterState> {
        val monitoringDescriptor = "clusterList"
        val executionStartTime = System.currentTimeMillis()

        try {
            val command = listClustersCommand(region)
            val result = execute(command, "list")

            // With associate, a name that appears twice keeps its last entry.
            return listClustersResult(result).clusters.associate {
                val status = ParallelClusterStatus.values()
                    .firstOrNull { st -> st.name == it.clusterStatus }
                    ?: ParallelClusterStatus.UNKNOWN
                it.clusterName to status.efState
            }
        } catch (ex: Exception) {
            val executionEndTime = System.currentTimeMillis()
            val exception = ex::class
            val message = ex.message
            log.debug(
                "MONITORING: $monitoringDescriptor executed in ${executionEndTime - executionStartTime} msec " +
                    "with outcome FAILURE, exception $exception and error message $message"
            )
            throw ex
        }
    }

    /**
     * Every command builder logs the full command text at debug level as it is built.
     */
    private fun describeClusterCommand(region: String, clusterId: String): String =
        "pcluster describe-cluster --region ${shellQuote(region)} --cluster-name ${shellQuote(clusterId)}".also {
            log.debug("[pcluster describe-cluster] launching command <<$it>>")
        }

    private fun describeClusterResult(result: ShellCommandResult): DescribeClusterResult =
        Gson().fromJson(result.stdout, DescribeClusterResult::class.java)

    private fun describeClusterResultError(result: ShellCommandResult): DescribeClusterResultError =
        Gson().fromJson(result.stdout, DescribeClusterResultError::class.java)

    /**
     * Reuses the create command with a new random name "cluster<uuid>" on each call and appends
     * --dryrun true. Because createClusterCommand also logs, two debug lines are written.
     */
    private fun validateClusterConfigCommand(region: String, configFilePath: String) =
        "${createClusterCommand(region, "cluster${UUID.randomUUID()}", configFilePath)} --dryrun true".also {
            log.debug("[pcluster validate-config] launching command <<$it>>")
        }

    private fun createClusterCommand(region: String, name: String, configFilePath: String): String =
        ("pcluster create-cluster --region ${shellQuote(region)} --cluster-name ${shellQuote(name)} " +
            "--cluster-configuration ${shellQuote(configFilePath)}")
            .also {
                log.debug("[pcluster create-cluster] launching command <<$it>>")
            }

    /**
     * Identical to updateClusterCommand except for the trailing --dryrun true.
     */
    private fun validateClusterUpdateCommand(region: String, clusterName: String, configFilePath: String): String =
        ("pcluster update-cluster --region ${shellQuote(region)} --cluster-name ${shellQuote(clusterName)} " +
            "--cluster-configuration ${shellQuote(configFilePath)} --dryrun true").also {
            log.debug("[pcluster validate-update= launching command <<$it>>")
        }

    private fun updateClusterCommand(region: String, name: String, configFilePath: String): String =
        ("pcluster update-cluster --region ${shellQuote(region)} --cluster-name ${shellQuote(name)} " +
            "--cluster-configuration ${shellQuote(configFilePath)}")
            .also {
                log.debug("[pcluster update-cluster] launching command <<$it>>")
            }

    private fun deleteClusterCommand(region: String, name: String): String =
        "pcluster delete-cluster --region ${shellQuote(region)} --cluster-name ${shellQuote(name)}".also {
            log.debug("[pcluster delete-cluster] launching command <<$it>>")
        }

    /**
     * Stop and start differ only in the --status value sent to update-compute-fleet.
     */
    private fun stopClusterCommand(region: String, name: String): String =
        ("pcluster update-compute-fleet --region ${shellQuote(region)} --cluster-name ${shellQuote(name)} " +
            "--status STOP_REQUESTED").also {
            log.debug("[pcluster stop] launching command <<$it>>")
        }

    private fun startClusterCommand(region: String, name: String): String =
        ("pcluster update-compute-fleet --region ${shellQuote(region)} --cluster-name ${shellQuote(name)} " +
            "--status START_REQUESTED").also {
            log.debug("[pcluster start] launching command <<$it>>")
        }

    private fun listClustersCommand(region: String): String =
        "pcluster list-clusters --region ${shellQuote(region)}".also {
            log.debug("[pcluster list] launching command <<$it>>")
        }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as close, escaped quote,
     * reopen, e.g. it's becomes 'it'\''s', so bash passes it as one literal argument.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * The fleet state can override the cluster status only when the cluster is CREATE_COMPLETE or
     * UPDATE_COMPLETE. For example, UPDATE_COMPLETE with STOP_REQUESTED becomes STOP_IN_PROGRESS,
     * while CREATE_IN_PROGRESS passes through whatever the fleet state is.
     */
    private fun getEfClusterStatus(
        clusterStatus: ParallelClusterStatus,
        computeFleetStatus: ParallelClusterHostStatus
    ): ParallelClusterStatus = if (
        (clusterStatus == ParallelClusterStatus.CREATE_COMPLETE ||
            clusterStatus == ParallelClusterStatus.UPDATE_COMPLETE)
    ) {
        when (computeFleetStatus) {
            ParallelClusterHostStatus.STOPPING,
            ParallelClusterHostStatus.STOP_REQUESTED -> ParallelClusterStatus.STOP_IN_PROGRESS
            ParallelClusterHostStatus.STOPPED -> ParallelClusterStatus.STOPPED
            ParallelClusterHostStatus.STARTING,
            ParallelClusterHostStatus.START_REQUESTED -> ParallelClusterStatus.START_IN_PROGRESS
            else -> clusterStatus
        }
    } else {
        clusterStatus
    }

    /**
     * Expects stdout to hold a JSON object with a clusters array whose entries carry clusterName
     * and clusterStatus.
     */
    private fun listClustersResult(result: ShellCommandResult): ListClustersResult =
        Gson().fromJson(result.stdout, ListClustersResult::class.java)

    /**
     * Saves the configuration, received as a string, in a file and returns its path.
     *
     * @param config content (a string) to be saved in the file.
     *
     * @return the path of the file.
     */
    private fun saveConfigFile(config: String): String {
        // A new UUID path is used on each call, so concurrent operations never write to the same
        // file.
        val configFilePath = configFilePath()
        fileSystem().writeText(configFilePath, config)
        return configFilePath
    }

    /**
     * Returns the path of a file used to store the cluster configuration.
     * The path is built in the templates subdirectory of TMPDIR (or /tmp) and the file name is a UUID.
     *
     * @return the path of the file.
     */
    private fun configFilePath(): String {
        val tmpDir = System.getenv("TMPDIR") ?: "/tmp"
        return "$tmpDir/templates/${UUID.randomUUID()}"
    }

    private fun fileSystem() = FileSystem

    /**
     * Runs the command through bash with the credentials map from the provider. When failOnError
     * is true and the exit code is non-zero, the output goes only to the error log and the thrown
     * exception names just the alias and cluster. Every path that does not throw writes a debug
     * line and returns the result, whatever the exit code.
     */
    private fun execute(
        command: String,
        cmdAlias: String,
        clusterName: String = "",
        failOnError: Boolean = true
    ): ShellCommandResult {
        val result = shellCommand().execBash(credentialsProvider.credentialsMap(), command)
        if (result.exitValue != 0 && failOnError) {
            // A blank clusterName, the default, leaves the suffix out, e.g. "Clusters list
            // failed".
            val cluster = if (clusterName.isNotBlank()) {
                " for cluster $clusterName"
            } else {
                ""
            }
            log.error(
                "Clusters $cmdAlias failed with exit code ${result.exitValue}, " +
                    "output ${result.stdout}, error ${result.stderr}"
            )
            throw Exception("Clusters $cmdAlias failed$cluster")
        }
        log.debug("[pcluster $cmdAlias] output ${result.stdout}, exit code ${result.exitValue}, error ${result.stderr}")
        return result
    }

    private fun shellCommand() = ShellCommand
}
