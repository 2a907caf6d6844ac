/*
 * Declares the operations of a Slurm cluster backend. Shared defaults read a job id out of
 * submission output and route a JobAction to the matching single-job or multi-job operation.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SubmittedJobData

interface SlurmBackend {

    /**
     * Exactly one line must contain "Submitted". For example, "Submitted batch job 4321" gives
     * "4321", while zero or several such lines are logged and give "Unknown".
     */
    fun jobId(log: Log, submitOutput: String): String {
        // length of the "Submitted batch job " prefix preceding the id
        val prefixLength = 20
        val jobOutputLines = submitOutput.lines().filter { it.contains("Submitted") }
        return if (jobOutputLines.size == 1) jobOutputLines[0].substring(prefixLength) else {
            log.debug("[Submit] Zero or Multiple lines with job id retrieved: ${jobOutputLines.size}")
            jobOutputLines.forEach { log.debug(it) }
            "Unknown"
        }
    }

    fun submit(application: ApplicationData)

    fun jobInfo(jobId: String): SubmittedJobData?

    fun hostInfo(hostName: String, clusterId: String): HostData
    fun listHosts(clusterId: String): List<HostData>
    fun listQueues(clusterId: String): List<QueueData>

    /**
     * HISTORY and OUTPUT return the operation's text and throw IllegalArgumentException unless
     * exactly one id is given. RELEASE, KILL and HOLD pass every id on and return an empty string,
     * as does any other action.
     */
    fun jobAction(jobIds: List<String>, action: JobAction): String = when (action) {
        JobAction.HISTORY ->
            if (jobIds.size != 1) throw IllegalArgumentException(
                "History can be asked only for a single job"
            )
            else jobHistory(jobIds.first())
        JobAction.OUTPUT ->
            if (jobIds.size != 1) throw IllegalArgumentException(
                "Output can be asked only for a single job"
            )
            else jobOutput(jobIds.first())
        JobAction.RELEASE -> {
            jobRelease(jobIds)
            ""
        }
        JobAction.KILL -> {
            jobKill(jobIds)
            ""
        }
        JobAction.HOLD -> {
            jobHold(jobIds)
            ""
        }
        else -> ""
    }

    fun jobHistory(jobId: String): String
    fun jobHold(jobIds: List<String>)
    fun jobKill(jobIds: List<String>)
    fun jobOutput(jobId: String): String
    fun jobRelease(jobIds: List<String>)
    fun checkSubmission(application: ApplicationData)
    suspend fun refreshJobs(clusterId: String)

    companion object {
        // Date-time pattern with a 24-hour clock and no time zone.
        const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
