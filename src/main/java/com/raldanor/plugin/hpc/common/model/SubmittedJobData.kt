/*
 * Holds one submitted job's state as an immutable value, where several fields take defaults from
 * the others.
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.CurrentTime

/**
 * If omitted, jobId equals baseJobId, parallel is StringRange(totalCpuUsage, totalCpuUsage), and
 * lastUpdatedTime is read from CurrentTime at construction.
 */
data class SubmittedJobData(
    val baseJobId: String,
    val jobId: String = baseJobId,
    val remoteUser: String,
    val project: String,
    val queue: String,
    val executionHost: String,
    val submissionTime: Long? = null,
    val executionTime: Long? = null,
    val lastUpdatedTime: Long = CurrentTime.millis(),
    val status: JobStatus,
    val totalCpuUsage: String,
    val memoryUsage: String,
    val swapUsage: String,
    val parallel: StringRange = StringRange(totalCpuUsage, totalCpuUsage),
    val account: String,
    val executionDirectory: String,
    val reason: String
)
