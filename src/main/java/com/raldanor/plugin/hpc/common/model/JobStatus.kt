/*
 * Groups three status strings for one job, none defaulted.
 */
package com.raldanor.plugin.hpc.common.model

data class JobStatus(
		val gridStatus: String,
		val efStatus: String,
		val status: String
)
