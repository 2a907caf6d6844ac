/*
 * Declares the operations a ParallelCluster backend provides: preparing and submitting
 * applications, cluster lifecycle, remote spooler browsing and data transfer. Lifecycle methods
 * return a ParallelCluster, so callers should keep the returned value, which may carry changed
 * state or options.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo

interface ParallelClusterBackend {
    fun prepareApplication(application: ApplicationData)
    fun prepareSubmit(application: ApplicationData)
    fun clusterFromTemplate(template: ParallelClusterTemplate,
                            input: ParallelClusterCreationParameters): ParallelCluster

    fun clusterInfo(cluster: ParallelCluster): ParallelCluster?
    fun deleteCluster(cluster: ParallelCluster): ParallelCluster
    fun createCluster(cluster: ParallelCluster): ParallelCluster
    fun updateCluster(cluster: ParallelCluster): ParallelCluster
    /**
     * Defaults to a plain updateCluster; implementations may override it.
     */
    fun updateClusterOperation(cluster: ParallelCluster): ParallelCluster = updateCluster(cluster)
    fun stopCluster(cluster: ParallelCluster): ParallelCluster
    fun startCluster(cluster: ParallelCluster): ParallelCluster
    fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo>
    fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String)
    fun deleteRemoteData(application: ApplicationData)
    /**
     * Lists clusters visible to the given profile, region and role, keyed by a string and mapped
     * to their backend state.
     */
    fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ParallelClusterState>
    fun copyDataFromLocal(application: ApplicationData)
}

/**
 * Looks up the stored ClusterData by the application's clusterId and builds the typed view,
 * parsing the options JSON on every call.
 */
fun cluster(storage: Storage, application: ApplicationData): ParallelCluster {
    return ParallelCluster(storage.findCluster(application.clusterId))
}
