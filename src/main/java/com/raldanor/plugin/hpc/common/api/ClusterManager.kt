package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterAction
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterInfo
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.model.TemplateInfo

interface ClusterManager {
    /**
     * Based on current user, group and host it loads the cluster to be used.
     *
     * @param ruleId the rule name
     * @return ClusterData
     */
    fun findCluster(ruleId: String): ClusterData

    /**
     * Returns the cluster configuration and state for the given id.
     *
     * @param clusterId
     * @return ClusterData
     */
    fun describeCluster(clusterId: String): ClusterData

    /**
     * List all cluster rules available in the plugin's configuration
     *
     * @return Map<String, Pair<String, Acl>> Map of ruleId to a pair of (cluster_name, rule's Acl)
     */
    fun listClusterRules(): Map<String, Pair<String, AclData>>

    /**
     * List clusters allocated to the current user, based on rules defined in the plugin's configuration
     *
     * @return List<ClusterData> Allocated clusters
     */
    fun listClusters(): List<ClusterData>

    /**
     * let admins get a list of cluster hosts
     *
     * @param clusterId
     * @return List<HostData>
     */
    fun listHosts(clusterId: String): List<HostData>

    /**
     * List the hosts associated to the current cluster rule if defined by the rule
     *
     * @param ruleId
     * @return List<HostData>
     */
    fun listRuleHosts(ruleId: String): List<HostData>

    /**
     * List Service Agent job information
     *
     * @param clusterId
     * @return List<JobInfo>
     */
    fun listJobs(clusterId: String): List<JobInfo>

    /**
     * List cluster queues
     *
     * @param clusterId
     * @return List<QueueData>
     */
    fun listClusterQueues(clusterId: String): List<QueueData>

    /** List allocated queues from the current rule. If the rule defines a queue the
     * matching ones from the cluster are returned, otherwise queues from the cluster are added to the list
     *
     * @param ruleId
     * @return List<QueueData>
     */
    fun listRuleQueues(ruleId: String): List<QueueData>

    /**
     * Builds a list of actions that can be applied to the given job.
     *
     * @param clusterId
     * @param jobId
     * @return List of supported action names e.g. [ killJob ], empty otherwise
     */
    fun listJobActions(clusterId: String, jobId: String): List<JobAction>

    /**
     * Builds a list of actions that can be applied to the given raldanor application.
     * Given that jobs from Service Agent can run on different hosts each potentially changing the
     * available actions we take the intersection to ensure any action can be applied to all jobs
     *
     * @param applicationId
     * @return List of supported action names e.g. [ killJob ], empty otherwise
     */
    fun listApplicationActions(applicationId: String): List<JobAction>

    /**
     * Lists the actions that can be applied to the given cluster
     *
     * @param clusterId
     * @return List of supported action names e.g. [ deleteCluster ], empty otherwise
     */
    fun listClusterActions(clusterId: String): List<ClusterAction>

    /**
     * Get cluster info return the cluster configuration and state for the given id.
     *
     * @param clusterId
     * @return ClusterInfo Map of non static cluster attributes
     */
    fun clusterInfo(clusterId: String): ClusterInfo

    /**
     * Submit an Engiframe application.
     *
     * @param application
     */
    fun submit(application: ApplicationData)

    /**
     *  Get spooler's job id
     *
     * @param spoolerUri
     * @return List<JobInfo> Spooler's job id either single or in a list of job array
     */
    fun spoolerJobs(spoolerUri: String): List<JobInfo>

    /**
     * Returns the current host information inhorited from Service Agent hostInfo
     *
     * @param hostName
     * @param clusterId
     * @return HostData
     */
    fun hostInfo(hostName: String, clusterId: String): HostData

    /**
     * Get application information
     *
     * @param applicationId
     * @return ok then to query the application (startTime, elapsedTime, etc) and the state
     */
    fun applicationInfo(applicationId: String): JobInfo?

    /**
     * Get job information
     *
     * @Param jobId
     * @Param clusterId
     *
     * @return The ok then to query the job (startTime, elapsedTime, etc) and the state
     */
    fun jobInfo(jobId: String, clusterId: String): JobInfo?

    /**
     * Run a strategic action on a job e.g. to kill or cancel it
     *
     * @param jobIds
     * @return String The action response message
     */
    fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String

    /**
     * Run a strategic action on a job e.g. to kill or cancel it
     *
     * @param applicationIds
     * @return String The action response message
     */
    fun applicationAction(applicationIds: List<String>, action: JobAction): String

    /**
     * Refresh clusters based on the cluster rules
     */
    fun refreshClusters()

    /**
     * Refresh the job repository for every job still in a running state on
     * all live clusters
     */
    fun refreshJobs()

    /**
     * Browse rspooler folder
     **/
    fun browseRspooler(applicationId: String, path: String, sortBy: String): List<SpoolerFileInfo>

    /**
     * Copy files from rspooler to local spooler
     */
    fun copyToLocalSpooler(applicationId: String, fileNames: String, path: String, localSpooler: String)

    /**
     * Delete application output on the rspooler
     **/
    fun deleteRemoteData(spoolerUri: String)

    /**
     * List templates
     **/
    fun listTemplates(): List<TemplateInfo>

    /**
     * Update cluster data with a live data snapshot
     */
    fun updateAndGetClusterData(clusterId: String): ClusterData

    /**
     * Create a cluster and schedule a job to wait until wait all master and computing nodes are ready
     */
    fun scheduleClusterForCreation(
        templateId: String,
        input: Map<String, String>
    ): ClusterData

    /**
     * Schedule an update operation for the parallel clusters.
     * The operation will be scheduled later and the status will change to IN_UPDATE immediately.
     */
    fun scheduleClusterForUpdate(
        templateId: String,
        clusterId: String
    )

    /**
     * Add new template, used on plugin configuration
     * @param template the template to add
     */
    fun addClusterTemplate(template: TemplateData)

    /**
     * Schedule scheduleClusterForDeletion, change cluster state to IN_DELETION and
     * wait until the cluster was deleted successfully
     **/
    fun scheduleClusterForDeletion(clusterId: String)

    /**
     * Schedule scheduleClusterForStop, change cluster state to IN_STOPPING, and change to STOPPED later
     */
    fun scheduleClusterForStop(clusterId: String)

    /**
     * Schedule scheduleClusterForStart, change cluster state to IN_STARTING, and change to STARTED later
     */
    fun scheduleClusterForStart(clusterId: String)

    /**
     * Schedule scheduleClusterForRestore, change cluster state to IN_RESTORE, and change to STARTED later
     */
    fun scheduleClusterForRestore(clusterId: String)

    /**
     * Get list of importable Parallel cluster
     */
    fun listClustersToImport(
        clusterType: String,
        scheduler: String,
        profileName: String,
        region: String,
        roleArn: String
    ): Map<String, ClusterState>

    /**
     * Import a cluster
     * @param id String the cluster id
     * @param label String the cluster label
     * @param type Value CLOUD for a Cloud base cluster, PREMISE for Hpc cluster
     * @param scheduler Value EFA-SGE for Cloud base SGE/MATE, BATCH for Cloud base AWS Batch, UNKNOWN for HPC cluster
     * @param userMode the user mode
     * @param input the cluster input
     */
    fun importCluster(
        id: String,
        label: String,
        type: String,
        scheduler: String,
        userMode: String,
        input: Map<String, String>
    ): ClusterData

    /**
     * Schedule a share operation
     * @param clusterId String the cluster id
     * @param acl String list of (comma/colon separated) of AD groups
     */
    fun shareCluster(clusterId: String, acl: List<String>)

    /**
    * Check for user submit allowed or not.
    * @param application: ApplicationData the user submit application

    */
    fun checkSubmission(application: ApplicationData)

    /**
    * Prepare remote spooler on rSPooler, and copy "user Excutable files + user input files + spoooler job file"  to rSpooler
    * @param application: ApplicationData the user submit application
    */
    fun prepareRemoteForSubmit(application: ApplicationData)

}
