/*
 * Picks an HpcBackend implementation by name and builds it from the plugin container.
 */
package com.raldanor.plugin.hpc.clustermanager.backend

import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterSlurmBackend
import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.HpcBackendFactory
import com.raldanor.plugin.hpc.common.api.PluginContainer

class DefaultHpcBackendFactory(val container: PluginContainer) : HpcBackendFactory {
    override fun backend(name: String): HpcBackend {
        // Any name other than "pc_slurm", even a misspelled one, falls back to MockHpcBackend
        // instead of failing.
        return when (name) {
            "pc_slurm" -> ParallelClusterSlurmBackend(container)
            else -> MockHpcBackend(container.storage())
        }
    }

}
