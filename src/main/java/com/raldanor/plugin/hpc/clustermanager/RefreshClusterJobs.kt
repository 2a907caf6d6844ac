package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.measureTime
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.tryAndLog

// Refreshes the jobs of one cluster, timing the call and logging any failure instead of propagating it
internal class RefreshClusterJobs(
    private val manager: DefaultClusterManager
) : suspend (String) -> Unit? {
    /**
     * Timing sits inside tryAndLog, so it is logged even on failure. Null means no backend or a
     * failed refresh.
     */
    override suspend fun invoke(clusterId: String): Unit? =
        manager.log().tryAndLog("refreshJobs failed for cluster $clusterId") {
            manager.log().measureTime("refreshJobs on cluster $clusterId") {
                manager.backend(clusterId)?.refreshJobs(clusterId)
            }
        }
}
