package com.raldanor.plugin.hpc.clustermanager.backend

/**
 * Outcome of a command run by [ShellCommand]: its standard output, standard error and exit code
 */
data class ShellCommandResult(val stdout: String, val stderr: String, val exitValue: Int)
