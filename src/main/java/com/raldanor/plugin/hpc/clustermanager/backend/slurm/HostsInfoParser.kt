/*
 * Turns the text of Slurm's node listing into HostData records for one cluster. `parse` keeps only
 * lines containing "NodeName" and splits each into key=value fields with `parseFields`. From those
 * fields it derives CPU counts, a status label and four resources. Numeric fields that are missing
 * or not numbers become 0, and missing text fields fall back to "-" or "0". Output order follows
 * the input line order.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.HostResource
import com.raldanor.plugin.hpc.common.model.HostStatus
import com.raldanor.plugin.hpc.common.model.HostUsage

/**
 * Utilities to convert Slurm's `scontrol show node` output
 */
class HostsInfoParser(private val log: Log) {

    /**
     * The four state sets share no entries, so the order of checks in `convertSlurmState` does not
     * change its result. Any state string not listed verbatim, including other flag combinations,
     * maps to "unavailable".
     */
    companion object {
        /**
         * Available/good conditions
         */
        private val OK_SLURM_STATES = setOf(
                "IDLE",
                "MIXED",
                "IDLE+CLOUD",
                "MIXED#+CLOUD",
                "MIXED+CLOUD",
                "MIXED+CLOUD+POWER")

        /**
         * Not available/not working conditions
         */
        private val CLOSED_SLURM_STATES = setOf(
                "MAINT",
                "RESERVED",
                "IDLE+DRAIN")

        /**
         * Busy/allocated conditions
         */
        private val BUSY_SLURM_STATES = setOf(
                "ALLOCATED",
                "ALLOCATED+",
                "COMPLETING",
                "ALLOCATED+CLOUD",
                "ALLOCATED#+CLOUD")

        /**
         * Conditions where hosts are not usable
         */
        private val REGISTERED_SLURM_STATES = setOf(
                "IDLE+CLOUD+POWER",
                "IDLE#+CLOUD",
                "IDLE+CLOUD+POWERING_DOWN",
                "IDLE+CLOUD+POWERED_DOWN")
    }

    /**
     * Returns the list of host defined in `clusterId` using the data provided by Slurm's `scontrol show node` command through `result`
     */
    fun parse(result: String, clusterId: String): List<HostData> {
        val hostsInfo = mutableListOf<HostData>()
        // Fields are read only from the line containing "NodeName", and each such line yields
        // exactly one host; keys on any other line are ignored.
        result
                .lines()
                .filter { it.contains("NodeName") }
                .forEach { line ->
                    val fields = parseFields(line)
                    val nodeName = fields.getOrDefault("NodeName", "-")
                    // `toIntOrNull` turns values such as "N/A" or an empty string into 0 instead
                    // of throwing.
                    val cpuTotal = fields.getOrDefault("CPUTot", "0").toIntOrNull() ?: 0
                    val status = hostStatusFromSlurmState(fields.getOrDefault("State", "-"))
                    val resources = hostResources(fields)
                    val cpuAlloc = fields.getOrDefault("CPUAlloc", "0").toIntOrNull() ?: 0
                    // Job slots equal total CPUs and running jobs equal allocated CPUs. For
                    // example, CPUTot=8 with CPUAlloc=3 gives 8 slots with 3 running.
                    hostsInfo.add(
                            HostData(
                                    name = nodeName,
                                    clusterId = clusterId,
                                    ncpus = cpuTotal,
                                    status = status,
                                    resources = resources,
                                    jobSlots = cpuTotal,
                                    usage = HostUsage(
                                            runningJobs = cpuAlloc
                                    ))
                    )
                }
        return hostsInfo
    }

    /**
     * Always returns four resources in this fixed order: Features, tmp, mem, r1m.
     */
    private fun hostResources(fields: HashMap<String, String>): List<HostResource> {
        val resources = mutableListOf<HostResource>()
        resources.add(parseFeatures(fields))
        resources.add(parseTempMemory(fields))
        resources.add(parseMemory(fields))
        resources.add(parseCpuLoad(fields))
        return resources
    }

    // Parses the features
    private fun parseFeatures(fields: HashMap<String, String>): HostResource {
        // ActiveFeatures is read only when no Features key exists. A present but empty "Features="
        // yields an empty string, not "-".
        val features = fields.getOrDefault("Features", fields.getOrDefault("ActiveFeatures", "-"))
        return HostResource(
                name = "Features",
                value = features
        )
    }

    // Parses the temporary disk storage data
    private fun parseTempMemory(fields: HashMap<String, String>): HostResource {
        // TmpDisk is passed through as the raw string without any numeric check.
        return HostResource(
                name = "tmp",
                value = fields.getOrDefault("TmpDisk", "0")
        )
    }

    // Parses the memory data
    private fun parseMemory(fields: HashMap<String, String>): HostResource {
        val realMemory = fields.getOrDefault("RealMemory", "0").toIntOrNull() ?: 0
        val allocatedMemory = fields.getOrDefault("AllocMem", "0").toIntOrNull() ?: 0
        // Available memory is RealMemory minus AllocMem in the same unit, and max is RealMemory
        // times 1048576 computed as a Long. For example, RealMemory=4000 and AllocMem=1000 give
        // value "3000" and max "4194304000".
        val availableMemory = (realMemory - allocatedMemory).toString()
        val maxMemory = (realMemory.toLong() * 1048576L).toString()
        return HostResource(
                name = "mem",
                value = availableMemory,
                properties = mapOf("max" to maxMemory)
        )
    }

    // Parses the CPU load
    private fun parseCpuLoad(fields: HashMap<String, String>): HostResource {
        // The one-minute load is kept verbatim, so a value like "0.45" or "N/A" is stored as-is.
        return HostResource(
                name = "r1m",
                value = fields.getOrDefault("CPULoad", "0")
        )
    }

    // Parses the status
    private fun hostStatusFromSlurmState(slurmState: String): HostStatus {
        val convertedStatus = convertSlurmState(slurmState)
        // Three fields share the converted label, while grid keeps the original Slurm state
        // string. For example, "IDLE+DRAIN" gives "closed" with grid "IDLE+DRAIN".
        return HostStatus(
                base = convertedStatus,
                batch = convertedStatus,
                ef = convertedStatus,
                grid = slurmState
        )
    }

    // Converts a Slurm state
    private fun convertSlurmState(slurmState: String): String {
        return when {
            OK_SLURM_STATES.contains(slurmState) -> "ok"
            CLOSED_SLURM_STATES.contains(slurmState) -> "closed"
            BUSY_SLURM_STATES.contains(slurmState) -> "busy"
            REGISTERED_SLURM_STATES.contains(slurmState) -> "registered"
            else -> "unavailable"
        }
    }

    // Extracts the keys and values of each field from the scontrol output
    private fun parseFields(line: String): HashMap<String, String> {
        val fields: HashMap<String, String> = hashMapOf()
        // Tokens are split on single spaces and those without "=" are dropped. A value containing
        // spaces is therefore cut to its first word, "a=b=c" keeps only "b", and a repeated key
        // keeps its last value.
        line.split(" ")
                .filter { it.contains("=") }
                .forEach { it ->
                    val field = it.split("=")
                    fields[field[0].trim()] = field[1].trim()
                }
        return fields
    }
}
