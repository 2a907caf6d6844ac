/*
 * Runs scp uploads and ssh commands on the host given by the connection parameters, as the given
 * user, by building argument arrays for the local scp and ssh clients and running them through
 * ShellCommand.exec. Both use the key file path from the parameters and accept a host key the
 * first time a host is seen.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssh

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import java.nio.file.Files
import java.nio.file.Paths

class SshBackend(
    private val log: Log,
    private val connectionParams: SshConnectionParams
) {
    fun scp(user: String, from: String, to: String) {
        val pemKey = connectionParams.sshKey

        val ipAddress = connectionParams.ip


        // Recursive copy is asked for only when the local source path is a directory.
        val recursive = if (Files.isDirectory(Paths.get(from))) "-r" else ""

        val scpCommand = arrayOf(
                "scp", "-o", "StrictHostKeyChecking=accept-new",
                "-i", pemKey, recursive, from, "$user@$ipAddress:$to"
        )
        // Output is only written to the debug log; scp returns nothing to the caller.
        val (stdout, stderr) = ShellCommand.exec(cmd = *scpCommand)
        log.debug("stdout $stdout, stderr $stderr")
    }

    fun ssh(user: String, command: String): String {
        val pemKey = connectionParams.sshKey

        val ipAddress = connectionParams.ip

        val sshCommand = arrayOf(
                "ssh", "-o", "StrictHostKeyChecking=accept-new",
                "-i", pemKey, "$user@$ipAddress", command
        )
        val (stdout, stderr) = ShellCommand.exec(cmd = *sshCommand)
        log.debug("stdout $stdout, stderr $stderr")
        // Only stdout goes back to the caller; stderr reaches just the debug log.
        return stdout
    }

}
