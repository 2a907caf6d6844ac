/*
 * Carries the fields that describe one job's input. Only jobName and input have no defaults, so
 * callers must always supply them.
 */
package com.raldanor.plugin.hpc.common.model

data class JobInputData(
		val queue: String = "",
		val jobName: String,
		val project: String = "",
		val stdout: String = "",
		val stderr: String = "",
		val resource: String = "",
		val host: String = "",
		val submitopts: String = "",
		val commandType: String = "",
		val command: String = "",
		val input: String)
