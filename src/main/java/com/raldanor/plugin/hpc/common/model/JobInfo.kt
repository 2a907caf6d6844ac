/*
 * Holds the display data for one HPC job tied to an application. It can be built from the
 * application alone, before any job exists, or from the application plus its submitted job. Fields
 * the source cannot supply fall back to "-", empty values or a Pending status.
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.CurrentTime

/**
 * lastUpdatedTime defaults to CurrentTime.millis() when each instance is built, so copies made
 * without it get a fresh timestamp.
 */
data class JobInfo(
    val applicationId: String, //EF application
    val jobId: String? = null,
    val jobName: String,
    val owner: String,
    val remoteUser: String = "-",
    val project: String = "-",
    val queue: String,
    val clusterId: String,
    val spoolerUri: String,
    val totalCpuUsage: String = "-",
    val memoryUsage: String = "-",
    val swapUsage: String = "-",
    val executionHost: String,
    val submissionTime: Long? = null,
    val executionTime: Long? = null,
    val lastUpdatedTime: Long = CurrentTime.millis(),
    val account: String = "",
    val executionDirectory: String = "",
    val reasons: List<String> = emptyList(),
    val status: JobStatus = JobStatus("Pending", "Pending", "Pending")
) {
    /**
     * Without job data, jobId and both timestamps stay null and the usage fields show "-". Queue
     * and host come from the application's job input.
     */
    constructor(application: ApplicationData) : this(
        applicationId = application.id,
        jobName = application.jobInput.jobName,
        owner = application.owner,
        queue = application.jobInput.queue,
        clusterId = application.clusterId,
        spoolerUri = application.spooler.uri,
        executionHost = application.jobInput.host,
        status = when (application.state) {
            // A SUBMITTED application is reported as running because no finer job state is known
            // here.
            ApplicationState.SUBMITTED -> JobStatus("RUN", "Running", "Running")
            ApplicationState.COMPLETED -> JobStatus("DONE", "Done", "Done")
            // ERROR is shown with the code "UNKNWN" but the label "Exit".
            ApplicationState.ERROR -> JobStatus("UNKNWN", "Exit", "Exit")
            else -> JobStatus("Pending", "Pending", "Pending")
        }
    )

    /**
     * Queue and host come from the job rather than the application input, and status is copied
     * from the job as is. Reasons always holds exactly one entry, the job's reason.
     */
    constructor(application: ApplicationData, job: SubmittedJobData) : this(
        applicationId = application.id,
        jobId = job.jobId,
        jobName = application.jobInput.jobName,
        owner = application.owner,
        remoteUser = job.remoteUser,
        project = job.project,
        queue = job.queue,
        clusterId = application.clusterId,
        spoolerUri = application.spooler.uri,
        totalCpuUsage = job.totalCpuUsage,
        memoryUsage = job.memoryUsage,
        swapUsage = job.swapUsage,
        executionHost = job.executionHost,
        submissionTime = job.submissionTime,
        executionTime = job.executionTime,
        lastUpdatedTime = job.lastUpdatedTime,
        account = job.account,
        executionDirectory = job.executionDirectory,
        reasons = listOf(job.reason),
        status = job.status
    )
}
