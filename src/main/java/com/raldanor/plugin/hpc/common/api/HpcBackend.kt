package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SubmittedJobData

interface HpcBackend {

    /**
     * Returns the host information for the given host on the given cluster.
     *
     * @param hostName The host name.
     * @param clusterId The cluster id.
     * @return The host data.
     */
    fun hostInfo(hostName: String, clusterId: String): HostData

    /**
     * Create a new parallel cluster.
     *
     * @param clusterTemplate
     * @param input Input args
     * @return The call execution response.
     */
    fun clusterFromTemplate(clusterTemplate: ClusterTemplate, input: Map<String, String>): ClusterData

    /**
     * Import a Cloud/Premise cluster to GDL.
     *
     * @param cluster
     * @param input Input args
     * @return The call execution response.
     */
    fun importedCluster(cluster: ClusterData, input: Map<String, String>): ClusterData

    /**
     * Submit a job.
     *
     * @param application
     */
    fun submit(application: ApplicationData)

    /**
     * Get the submit after check with submitMode.
     * @param application
     * @return The call execution response.
     */
    fun getSubmitCommand(application: ApplicationData): String

    /**
     * Returns the job information for the given job id.
     *
     * @param clusterId The cluster id.
     * @param jobId The job id.
     * @return The call execution response.
     */
    fun jobInfo(clusterId: String, jobId: String): SubmittedJobData?

    /**
     * Execute a job action for the given job id on the given cluster.
     *
     * @param clusterId The cluster id.
     * @param jobIds : A list of job id to be killed.
     * @param action The action.
     * @return The call execution response.
     */
    fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String

    /**
     * Returns the host list for the given cluster.
     *
     * @param clusterId The cluster id.
     * @return The host data list.
     */
    fun listHosts(clusterId: String): List<HostData>

    /**
     * Returns the actions available for the given job id on the given cluster.
     *
     * @param clusterId The cluster id.
     * @param jobId The job id.
     * @return The call execution response.
     */
    fun listJobActions(clusterId: String, jobId: String): List<JobAction>

    /**
     * Describes the queue list for the given cluster.
     *
     * @param clusterId The cluster id.
     * @return The queue data list.
     */
    fun listQueues(clusterId: String): List<QueueData>

    /**
     * Check for user submit allowed or not. mainly used for OnDemand
     *
     * @param application: ApplicationData the user submit application data.
     */
    fun checkSubmission(application: ApplicationData)

    /**
     * Describe the cluster.
     * @param  cluster Cluster data
     * @return Cluster data
     */
    fun clusterData(cluster: ClusterData): ClusterData?

    /**
     * Browse rspooler folder
     **/
    fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo>

    /**
     * Copy files from rspooler to local spooler
     */
    fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String)

    /**
     * Delete application remote Spooler data.
     **/
    fun deleteRemoteData(application: ApplicationData)

    /**
     * Create a cluster.
     *
     * @param  cluster ClusterData object to be created.
     * @return Final created ClusterData
     */
    fun createCluster(cluster: ClusterData): ClusterData

    /**
     * Update a cluster.
     *
     * @param  cluster Cluster data
     * @return Final update ClusterData
     */
    fun updateCluster(cluster: ClusterData): ClusterData

    /**
     * Remove a cluster.
     *
     * @param  cluster Cluster data
     * @return Final delete ClusterData
     */
    fun deleteCluster(cluster: ClusterData): ClusterData

    /**
     * stop a cluster.
     *
     * @param  cluster Cluster data
     * @return Final stopped ClusterData. Cluster data
     */
    fun stopCluster(cluster: ClusterData): ClusterData

    /**
     * start a cluster.
     *
     * @param  cluster Cluster data
     * @return Final  ClusterData. Cluster data
     */
    fun startCluster(cluster: ClusterData): ClusterData

    /**
     * Get list of importable Parallel cluster from AWS account
     */
    fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ClusterState>

    /**
     * Create and inject job preperation script into each submission.
     */
    fun prepareApplication(application: ApplicationData)

    /**
     * Refresh clusterList, update Server DB with the latest cluster data.
     *
     * @param clusters List of clusters need to be refreshed.
     */
    fun refreshClusters(clusters: List<ClusterData>)

    /**
     * Refresh job list for a given cluster.
     * Call methods updateOrcreateJob/deleteJob according to the cluster type to update Server DB
     *
     * @param clusterId The cluster id.
     */
    suspend fun refreshJobs(clusterId: String)

    /**
     * Prepare remote spooler on rSPooler, and copy "user Excutable files + user input files + spoooler job file"  to rSpooler.
     *
     * @param application: ApplicationData the user submit application data.
     */
    fun prepareRemoteForSubmit(application: ApplicationData)

    /**
    * copyData From local to rspooler
    * @param application: ApplicationData the user submit application
    */
    fun copyDataFromLocal(application: ApplicationData)
}
