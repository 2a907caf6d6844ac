/*
 * Keeps the stored job records for one cluster in step with the jobs reported as submitted there.
 * process first runs the expiry pass, which marks stored jobs as finished if they are not in a
 * final state, are absent from the reported list and have not been updated within the refresh TTL.
 * It then matches reported jobs to SUBMITTED applications on the cluster by base job id, and adds
 * or updates a record for each match. Both passes read and write through container.storage().
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.HpcConfigOptions
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.pmap
import java.time.Duration

/**
 * Responsible for the job state update
 *
 */
internal class JobStateUpdater(private val container: PluginContainer) {

    // Final states
    private val finalStates: List<String> = listOf(
        JobInfoParser.Status.DONE.efStatus,
        JobInfoParser.Status.EXIT.efStatus)

    /**
     * Updates the state of the jobs running on the target cluster.
     *
     * @param clusterId cluster identifier
     * @param jobs list of jobs on the cluster
     */
    suspend fun process(clusterId: String, jobs: List<SubmittedJobData>) {
        // Only full jobId values are passed, so expiry matches on the full id, while the update
        // pass groups by baseJobId.
        terminateExpiredJobsIfNotFound(clusterId, jobs.map { it.jobId })
        updateJobInfo(clusterId, jobs)
    }

    /**
     * Retrieves Slurm jobs status and populates what's found in the HPC application database
     */
    suspend fun updateJobInfo(clusterId: String, jobs: List<SubmittedJobData>) {
        // Grouping by base id lets an application collect all its sub-jobs: two entries that share
        // base "42" both land under key "42".
        val jobMap = jobs.groupBy { it.baseJobId }
        submittedApplications(clusterId).pmap { application ->
            try {
                // Applications with no reported jobs are skipped, so their stored records stay as
                // they are.
                jobMap[application.jobId()]?.let { jobsOfApp -> updateJobsInfo(application, jobsOfApp) }
            } catch (e: Exception) {
                // The catch is per application, so one failure does not stop the others from
                // updating.
                container.log().error("job info update failed for application ${application.id}", e)
            }
        }
    }

    /**
     * Terminate any job that is missing for longer than the configured TTL interval
     */
    private suspend fun terminateExpiredJobsIfNotFound(clusterId: String, foundJobs: List<String>) {
        // With the current time at 1,000,000 ms and a TTL of 600,000 ms, the cutoff is 400,000.
        val expirationTime = currentTime().millis() - refreshJobTtl(container).toMillis()
        val terminateJobs: List<JobInfo> = container.storage().listJobs {
            clusterIds = listOf(clusterId)
        }

        terminateJobs.filterNot {
            finalStates.contains(it.status.efStatus)
        }
            .filterNot {
                foundJobs.contains(it.jobId)
            }
            .filter {
                // The comparison is strict, so a record updated exactly at the cutoff survives.
                it.lastUpdatedTime < expirationTime
            }.pmap {
            container.log().debug("Refresh Job TTL expired for job ${it.jobId} on cluster ${it.clusterId}")
            // The efStatus is DONE, which is in finalStates, so later passes skip this record.
            val status = JobStatus(
                status = JobInfoParser.Status.UNKNOWN.label,
                efStatus = JobInfoParser.Status.DONE.efStatus,
                gridStatus = JobInfoParser.Status.DONE.efStatus)
            container.storage().updateJob(it.copy(status = status))
        }
    }

    private suspend fun updateJobsInfo(application: ApplicationData, jobs: List<SubmittedJobData>) {
        jobs.pmap { job ->
            container.log().debug(
                "refreshJobs: application job id: ${application.jobId()}, job base id ${job.baseJobId}, job id ${job.jobId}")
            container.storage().addOrUpdateJob(jobInfo(application, job))
        }
    }

    private fun jobInfo(application: ApplicationData, job: SubmittedJobData) = JobInfo(application, job)
    private fun currentTime() = CurrentTime
    /**
     * The TTL is read from the plugin environment on every call.
     */
    private fun refreshJobTtl(container: PluginContainer): Duration =
        HpcConfigOptions.HpcDurationConfigOptions.HPCC_REFRESH_JOB_TTL.value(container.environment())
    /**
     * The double negation keeps only applications on this cluster whose state is SUBMITTED.
     */
    private fun submittedApplications(clusterId: String) =
        container.storage().listApplications().filter { !(it.clusterId != clusterId || it.state != ApplicationState.SUBMITTED) }
}
