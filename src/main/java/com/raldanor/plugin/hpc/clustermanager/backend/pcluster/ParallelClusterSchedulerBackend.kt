/*
 * A scheduler backend that also exposes its underlying ParallelClusterBackend.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.HpcBackend

interface ParallelClusterSchedulerBackend : HpcBackend {

    fun parallelClusterBackend(): ParallelClusterBackend
}
