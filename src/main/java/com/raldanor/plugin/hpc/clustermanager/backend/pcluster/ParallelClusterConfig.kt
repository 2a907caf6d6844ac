/*
 * Groups the region, scheduler and queue names into one immutable value compared by content.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.Scheduler

data class ParallelClusterConfig(
        val awsRegion: String,
        val scheduler: Scheduler,
        val queues: List<String>
)
