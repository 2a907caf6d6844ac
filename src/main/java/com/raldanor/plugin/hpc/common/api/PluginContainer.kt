package com.raldanor.plugin.hpc.common.api

import com.raldanor.common.utils.log.Log

/**
 * Single access point handed to ClusterRule.findCluster. currentUser and environment let rules
 * resolve clusters per user without further dependencies.
 */
interface PluginContainer {

    /**
     * The backend factory
     */
    fun backendFactory(): HpcBackendFactory

    /**
     * The cluster manager
     */
    fun clusterManager(): ClusterManager

    /**
     * The logging
     */
    fun log(): Log

    /**
     * The application manager
     */
    fun applicationManager(): ApplicationManager

    /**
     * The spooler manager
     */
    fun spoolerManager(): SpoolerManager

    /**
     * Basic operations to execute a service and returns the produced output
     */
    fun serviceExecutor(): ServiceExecutor

    /**
     * el access to configured storage
     */
    fun storage(): Storage

    /**
     * el access to user id
     */
    fun currentUser(): String

    /**
     * System configuration data
     */
    fun environment(): Map<String, String>
}
