/*
 * Four string settings SsmBackend reads to build clients, credentials and command targets.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

interface SsmConnectionParams {
    val profileName: String
    val region: String
    val instanceId: String
    val ssmRoleArn: String
}
