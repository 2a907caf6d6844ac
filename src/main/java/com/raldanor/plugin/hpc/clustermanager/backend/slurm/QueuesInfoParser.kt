/*
 * Builds one QueueData per partition from text that mixes partition state lines and job lines.
 * Each line holding ",PartitionState=" gives a name and a state. The whole text is then scanned
 * again for lines naming that partition, and its jobs are counted by state keyword. Malformed
 * state lines are logged and skipped.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.common.model.QueueData

/**
 * Queues information parser.
 */
class QueuesInfoParser(private val log: Log) {
    /**
     * Parse the result list into a list of Queue data objects.
     *
     * @param result The result.
     * @param clusterId the cluster Id.
     * @return The queues data.
     */
    fun parse(result: String, clusterId: String): List<QueueData> {
        val lines = result.lines().filter { it.contains(",PartitionState=") }
        return lines.mapNotNull { line ->
            val partitionParts = line.split(",")
            if (partitionParts.size != 2) {
                log
                    .error("Malformed state line : $line")
                return@mapNotNull null
            }
            val nameParts = partitionParts.first().split("=")
            // A value holding a second "=" fails this check as well, so the line is dropped.
            if (nameParts.size != 2) {
                log.error("Malformed name information in line : $line")
                return@mapNotNull null
            }
            val stateParts = partitionParts.last().split("=")
            if (stateParts.size != 2) {
                log.error("Malformed state information for partition ${nameParts.last()} in line: $line")
                return@mapNotNull null
            }
            // This scan matches both the partition's own state line and its job lines, and the
            // JobState filter below leaves the state line out. For example,
            // "PartitionName=gpu,PartitionState=up" and
            // "PartitionName=gpu,JobId=7,JobState=RUNNING" give gpu, up, 1 job and 1 running. The
            // trailing comma keeps gpu2 lines out of the gpu count.
            val partitionEntries = result
                .lines().filter { it.contains("PartitionName=${nameParts.last()},") }
            val name = nameParts.last()
            val state = stateParts.last()
            val jobStateCount = partitionEntries.filter { it.contains("JobState") }.size
            val runningCount = partitionEntries.filter { it.contains("RUNNING") }.size
            val pendingCount = partitionEntries.filter { it.contains("PENDING") }.size
            val suspendedCount = partitionEntries.filter { it.contains("SUSPENDED") }.size
            QueueData(name, clusterId, state, jobStateCount, runningCount, pendingCount, suspendedCount)
        }
    }
}
