/*
 * Turns Slurm job listing text into SubmittedJobData records. Each line is a run of key=value
 * tokens whose one-letter keys follow SLURM_JOB_FORMAT; parse maps them to fields, converts the V
 * and S timestamps, stamps the update time and resolves state through SlurmState.jobStatus.
 * parseMultiple runs parse on every non-empty line.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.tryAndLog
import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.StringRange
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import java.time.LocalDateTime
import java.time.ZoneOffset

class JobInfoParser(private val log: Log) {

    /**
     * Lines that parse to null, such as the invalid-job-id message, are dropped by mapNotNull
     * along with failed ones.
     */
    fun parseMultiple(result: String): List<SubmittedJobData> {
        log.debug("refreshJobs jobs ${result.lines().size - 1}, output length: ${result.length}")
        return result.lines()
            .filter { it.isNotEmpty() }
            .mapNotNull { line ->
                // a line that fails to parse is logged and skipped
                tryAndLog(log, "job status parsing failed for [$line]", { parse(line) }) { null }
            }
    }

    fun parse(result: String): SubmittedJobData? {
        // This exact Slurm error text, after trimming, means no job exists, so null is returned
        // instead of a record of empty fields.
        if (result.trim().equals("slurm_load_jobs error: Invalid job id specified")) {
            return null
        }
        // Each token becomes a pair: "t=R" gives t to R, a token without "=" maps to an empty
        // value, only text up to a second "=" is kept, and associate keeps the last pair for a
        // repeated key.
        return result.trim().split("\\s+".toRegex()).map {
            if (it.contains("=")) it.split("=") else listOf(it, "")
        }.associate { it[0] to it[1] }.let {

            val totalCpuUsage = it["C"] ?: ""
            val baseJobId = it["F"] ?: ""
            val jobId = it["i"] ?: ""
            val remoteUser = it["u"] ?: ""
            val project = it["k"] ?: ""
            val queue = it["P"] ?: ""
            val memoryUsage = it["m"] ?: ""
            val swapUsage = it["d"] ?: ""
            val executionHost = it["N"] ?: ""
            val submittedAt = parseDate(it["V"])
            val startedAt = parseDate(it["S"])
            val updatedAt = currentTime().millis()
            // The CPU count string is used as both ends of the range, so parallel holds a single
            // value.
            val parallel = StringRange(totalCpuUsage, totalCpuUsage)
            val account = it["a"] ?: ""
            val executionDirectory = it["Z"] ?: ""
            val reason = it["r"] ?: ""
            // The raw t and r strings are passed so that a held pending job can be reported as
            // suspended.
            val jobStatus = SlurmState.jobStatus(it["t"], it["r"])

            SubmittedJobData(baseJobId, jobId, remoteUser, project, queue,
                    executionHost, submittedAt, startedAt, updatedAt, jobStatus, totalCpuUsage, memoryUsage, swapUsage,
                    parallel, account, executionDirectory, reason)

        }
    }

    /**
     * Returns null for a missing value or "N/A"; otherwise the text must be an ISO-8601 local
     * date-time, read as UTC and returned as epoch milliseconds, with tryAndLog given null as the
     * fallback on a parse failure.
     */
    private fun parseDate(dateString: String?): Long? {
        return tryAndLog(log, "JobInfoParser: could not parse $dateString",
            {
                if (dateString == null || dateString == "N/A") null else
                    LocalDateTime.parse(dateString).toInstant(ZoneOffset.UTC).toEpochMilli()
            }) { null }
    }

    private fun currentTime() = CurrentTime


    /**
     * INTERRUPTED and UNKNOWN share the label "UNKNWN", so only efStatus tells them apart.
     */
    enum class Status(val label: String, val efStatus: String) {
        PENDING("PEND", "Pending"),
        RUNNING("RUN", "Running"),
        EXIT("EXIT", "Exit"),
        INTERRUPTED("UNKNWN", "Interrupted"),
        SUSPENDED("PSUSP", "Suspended"),
        DONE("DONE", "Done"),
        UNKNOWN("UNKNWN", "Unknown")
    }

    @Suppress("unused", "SpellCheckingInspection")
    enum class SlurmState(val slurmCompact: String, val slurmExtended: String, val status: Status) {
        BOOT_FAIL("BF", "BOOT_FAIL", Status.EXIT),
        CANCELLED("CA", "CANCELLED", Status.EXIT),
        COMPLETED("CD", "COMPLETED", Status.DONE),
        CONFIGURING("CF", "CONFIGURING", Status.PENDING),
        COMPLETING("CG", "COMPLETING", Status.RUNNING),
        DEADLINE("DL", "DEADLINE", Status.UNKNOWN),
        FAILED("F", "FAILED", Status.EXIT),
        NODE_FAIL("NF", "NODE_FAIL", Status.EXIT),
        OUT_OF_MEMORY("OOM", "OUT_OF_MEMORY", Status.UNKNOWN),
        PENDING("PD", "PENDING", Status.PENDING),
        PREEMPTED("PR", "PREEMPTED", Status.EXIT),
        RUNNING("R", "RUNNING", Status.RUNNING),
        RESV_DEL_HOLD("RD", "RESV_DEL_HOLD", Status.UNKNOWN),
        REQUEUE_FED("RF", "REQUEUE_FED", Status.UNKNOWN),
        REQUEUE_HOLD("RH", "REQUEUE_HOLD", Status.UNKNOWN),
        REQUEUED("RQ", "REQUEUED", Status.UNKNOWN),
        RESIZING("RS", "RESIZING", Status.UNKNOWN),
        REVOKED("RV", "REVOKED", Status.UNKNOWN),
        SIGNALING("SI", "SIGNALING", Status.UNKNOWN),
        SPECIAL_EXIT("SE", "SPECIAL_EXIT", Status.EXIT),
        STAGE_OUT("SO", "STAGE_OUT", Status.UNKNOWN),
        STOPPED("ST", "STOPPED", Status.INTERRUPTED),
        SUSPENDED("S", "SUSPENDED", Status.SUSPENDED),
        TIMEOUT("TO", "TIMEOUT", Status.EXIT),
        ;

        companion object {
            /**
             * Looks up the state by compact code only. For example "PD" with reason "JobHeldAdmin"
             * gives JobStatus("PENDING", "Suspended", "PSUSP"); "R" gives ("RUNNING", "Running",
             * "RUN"); a null or unlisted code gives ("UNKNOWN", "Unknown", "UNKNWN").
             */
            fun jobStatus(name: String?, reason: String?): JobStatus {
                val slurmState = values().firstOrNull { it.slurmCompact == name }
                val gridStatus = slurmState?.slurmExtended ?: "UNKNOWN"
                val status =
                        if (slurmState == PENDING) {
                            if (reason == "JobHeldUser" || reason == "JobHeldAdmin") Status.SUSPENDED
                            else Status.PENDING
                        } else slurmState?.status ?: Status.UNKNOWN

                return JobStatus(gridStatus, status.efStatus, status.label)
            }
        }
    }
}
