/*
 * Holds a cluster name and a user mapper, built directly or from a string map.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper

data class ParallelClusterCreationParameters(
    val clusterName: String,
    val remoteUserMapper: RemoteUserMapper
) {
    constructor(input: Map<String, String>): this(
        input.getOrDefault("clusterName", ""),
        RemoteUserMapper.readFromString(requireNotNull(input["userMode"]))
    )
}
