/*
 * Describes one cluster host: CPU count, status, resources, job slots and running jobs. A factory
 * builds a placeholder for hosts that cannot be reached.
 */
package com.raldanor.plugin.hpc.common.model

data class HostData(
    val name: String,
    val clusterId: String,
    val ncpus: Int,
    val status: HostStatus,
    val resources: List<HostResource>,
    val jobSlots: Int,
    val usage: HostUsage
) {
    companion object {
        /**
         * Sets every count to zero, leaves resources empty and puts clusterState only in the grid
         * status field.
         */
        fun createUnavailableHost(hostName: String, clusterId: String, clusterState: String): HostData {
            return HostData(
                name = hostName,
                clusterId = clusterId,
                ncpus = 0,
                status = HostStatus("unavailable", "unavailable", "unavailable", clusterState),
                resources = emptyList(),
                jobSlots = 0,
                usage = HostUsage(0)
            )
        }
    }
}
