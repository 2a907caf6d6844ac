/*
 * Exception carrying a command's stdout and stderr, both joined into its message.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

class CommandFailureException(val output: String, val error: String, val rootCause: Throwable) : Exception("Stdout: $output Stderr: $error", rootCause)
