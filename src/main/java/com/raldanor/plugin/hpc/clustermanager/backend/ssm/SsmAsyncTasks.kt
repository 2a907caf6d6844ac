/*
 * Sends shell commands through SsmBackend, records each sent command in plugin storage under its
 * entity, entity id and operation, and later polls the stored running commands to save their
 * outcome. launch sends a command unchanged, while launchWithS3Fallback first wraps it with
 * RemoteCommand so that its output can go to S3 under an assumed role, and flags the record with
 * s3Fallback. check only finds what earlier launches stored: it treats InProgressException as
 * still running and, for flagged records, rebuilds the output through RemoteCommand and S3Backend
 * before storing SUCCESS or ERROR.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

import com.raldanor.plugin.hpc.clustermanager.backend.aws.RemoteCommand
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.S3SessionPoliciesProvider
import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Backend
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.pmap
import java.util.UUID

class SsmAsyncTasks(
    val container: PluginContainer,
    val clusterId: String,
    val ssmBackend: SsmBackend
) {
    fun launch(
        entity: Entity,
        entityId: String,
        operation: String,
        command: String
    ) {
        // The false flag makes check store this command's output as returned.
        launchInternal(entity, entityId, operation, command, false)
    }

    fun launchWithS3Fallback(
        entity: Entity,
        entityId: String,
        operation: String,
        command: String,
        s3BucketArn: String,
        s3RoleArn: String,
        maxLength: Int
    ) {
        // The wrapped lines are joined with ";" into one shell line, and the true flag tells check
        // to parse the result through S3.
        launchInternal(
                entity,
                entityId,
                operation,
                command = commandsWithS3Fallback(command, s3BucketArn, s3RoleArn, maxLength).joinToString(";"),
                s3Fallback = true
        )
    }

    private fun launchInternal(
        entity: Entity,
        entityId: String,
        operation: String,
        command: String,
        s3Fallback: Boolean
    ) {
        // The record is stored only after sendCommand returns, and its commandId is what check
        // polls later.
        ssmBackend.sendCommand(command)
            .also {
                container.storage().addSsmCommandLog(
                    SsmCommandData(
                        entity,
                        entityId,
                        operation,
                        clusterId,
                        it.commandId(),
                        command,
                        s3Fallback = s3Fallback
                    )
                )
            }
    }

    /**
     * The command goes to fallbackOutputToS3 with a new key under ssm/output_ and maxLength; those
     * lines become one ";"-joined script, which runScriptWithCredentials runs under s3RoleArn with
     * a session policy allowing S3 puts to the bucket under ssm.
     */
    fun commandsWithS3Fallback(command: String, s3BucketArn: String, s3RoleArn: String, maxLength: Int): List<String> =
        remoteCommand().let { remote ->
            remote.fallbackOutputToS3(command, s3BucketArn, "ssm/output_${randomUuid()}", maxLength)
                .joinToString(";")
                .let { script ->
                    remote
                        .runScriptWithCredentials(
                            script,
                            s3RoleArn,
                            s3PoliciesProvider().createS3PutObjectSessionPolicy(s3BucketArn, "ssm")
                        )
                }
        }

    /**
     * A new UUID per call keeps the output keys of separate launches apart.
     */
    private fun randomUuid() = UUID.randomUUID().toString()

    private fun remoteCommand() = RemoteCommand(container.log())

    private fun s3PoliciesProvider() = S3SessionPoliciesProvider()

    /**
     * Each call looks the cluster up in storage again, so only flagged results pay for that
     * lookup.
     */
    private fun s3Backend() =
        S3Backend(container, parallelCluster(clusterId).s3ConnectionParameters())

    private fun parallelCluster(clusterId: String) =
        container.storage().findCluster(clusterId).let { ParallelCluster(it) }

    // Polls every running SSM command of the cluster and stores the outcome of the finished ones
    suspend fun check() {
        // Each running command is handled in its own pmap lambda, and the outer catch turns a
        // failure into null so it does not escape the lambda.
        container.storage().listRunningSsmCommands(clusterId).pmap { ssmCommand ->
            val log = container.log()
            val message = "SSM command result parsing failed for SSM command ${ssmCommand.commandId}"

            try {
                // The inner try maps InProgressException to null, so ?.also skips the update and
                // the record stays running for the next check.
                try {
                    ssmBackend.getCommandResult(ssmCommand.commandId)
                } catch (e: InProgressException) {
                    container.log().debug("SSM command ${ssmCommand.commandId} is still RUNNING")
                    null
                }?.also { (success, output, error) ->
                        var outcome = if (success) {
                            SsmCommandData.SsmOutcome.SUCCESS
                        } else {
                            SsmCommandData.SsmOutcome.ERROR
                        }

                        if (success) {
                            if (!ssmCommand.s3Fallback) {
                                output

                            } else {
                                val message =
                                    "Error parsing output with s3 fallback for ${ssmCommand.entity} with id ${ssmCommand.entityId} and operation ${ssmCommand.operation}"
                                try {
                                    // On a parse failure the exception message is stored as the
                                    // result, with outcome ERROR.
                                    remoteCommand().parseOutputWithFallbackToS3(output, s3Backend())
                                } catch (e: Exception) {
                                    log.error(message, e)
                                    outcome = SsmCommandData.SsmOutcome.ERROR
                                    e.message
                                }
                            }
                        } else {
                            "$error - $output"
                        }.also { result ->
                            container.storage().updateSsmCommandOutcome(
                                ssmCommand.entity,
                                ssmCommand.entityId,
                                ssmCommand.operation,
                                outcome,
                                result ?: ""
                            )
                        }
                    }
            } catch (e: Exception) {
                // Any other failure, from reading the result to the storage update, is logged and
                // leaves the record unchanged.
                log.error(message, e)
                null
            }
        }
    }

}
