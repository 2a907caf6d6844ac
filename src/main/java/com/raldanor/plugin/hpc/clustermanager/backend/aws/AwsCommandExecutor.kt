package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.common.api.ServiceExecutor

/**
 * Runs a local shell command as a portal user with the given AWS credentials, through the
 * `aws.execute` action of the ParallelCluster actions SDF: the service options (the command
 * and the AWS_* variables) reach the action script as its environment.
 */
class AwsCommandExecutor(private val log: Log, private val serviceExecutor: ServiceExecutor) {

    fun execute(owner: String, awsCredentials: Map<String, String>, command: String): String {
        log.debug("[AWS] running command as $owner: <<$command>>")
        // Added last, so a credentials entry named command is overwritten by the command.
        return serviceExecutor.executeAsUser(
            owner,
            "\${EF_ROOT}/plugins/hpc/services/parallelcluster.actions.xml",
            "//parallelcluster.actions/aws.execute",
            awsCredentials + ("command" to command)
        )
    }
}
