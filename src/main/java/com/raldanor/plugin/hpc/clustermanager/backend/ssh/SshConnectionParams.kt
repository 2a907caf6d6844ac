/*
 * Supplies the host address and the -i key file argument to SshBackend.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssh

interface SshConnectionParams {
    val ip: String
    val sshKey: String
}
