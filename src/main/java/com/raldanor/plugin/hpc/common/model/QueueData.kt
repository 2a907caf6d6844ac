/*
 * Holds one queue's identity, status text and job counts per state.
 */
package com.raldanor.plugin.hpc.common.model

data class QueueData(
		val name: String,
		val clusterId: String,
		val status: String,
		val totalJobs: Int,
		val jobRunning: Int,
		val jobPending: Int,
		val jobSuspended: Int
)
