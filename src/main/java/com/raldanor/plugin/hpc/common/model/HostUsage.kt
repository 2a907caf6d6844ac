/*
 * Records how many jobs are running on a host.
 */
package com.raldanor.plugin.hpc.common.model

data class HostUsage(
    val runningJobs: Int
)
