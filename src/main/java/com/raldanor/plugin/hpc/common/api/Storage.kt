package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.JobFilter
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.TemplateData

interface Storage {

    /**
     * Adds the given rule to the database, replaces an existing rule if already there id already exists
     *
     * @param rule
     */
    fun addRule(rule: ClusterRuleData)

    /**
     * Find the rule with the given id
     *
     * @param ruleId of the rule
     * @return the rule
     */
    fun findRule(ruleId: String): ClusterRuleData

    /**
     * Retrieve all rules that are in database
     *
     * @return a list of cluster rules available
     */
    fun listRules(): List<ClusterRuleData>

    /**
     * Retrieve a cluster from database
     *
     * @param clusterId
     * @return ClusterData
     */
    fun findCluster(clusterId: String): ClusterData

    /**
     * List clusters available in database
     *
     * @return a list of ClusterEntity
     */
    fun listClusters(): List<ClusterData>

    /**
     * Get time spent by the given cluster in the given state
     *
     * @param clusterId
     * @param state The state to query in
     * @return Time in seconds
     */
    fun getClusterTransitionTimeTo(clusterId: String, state: ClusterState): Long

    /**
     * Delete the given cluster from database
     *
     * @param clusterId
     */
    fun deleteCluster(clusterId: String)

    /**
     * Add an application into database
     *
     * @param application
     */
    fun addApplication(application: ApplicationData)

    /**
     * List applications in database
     *
     * @return ApplicationData
     */
    fun listApplications(): List<ApplicationData>

    /**
     * Update cluster state
     *
     * @param clusterId
     * @param state State of the cluster to be updated with
     * @param options Options associated to the call
     */
    fun updateCluster(clusterId: String, state: ClusterState, options: String? = null)

    /**
     * Update cluster queues
     *
     * @param clusterId
     * @param queues Queues to update with
     */
    fun updateClusterQueues(clusterId: String, queues: List<String>)

    /**
     * Update cluster ACLs
     *
     * @param clusterId
     * @param acl ACL to update with
     */
    fun updateClusterAcl(clusterId: String, acl: AclData)

    /**
     * Rename cluster
     *
     * @param clusterId（
     * @param clusterLabel (new cluster name）
     *
     */
    fun renameCluster(clusterId: String, clusterLabel: String)

    /**
     * Remove All rules from database
     *
     */
    fun removeAllRules()

    /**
     * Add cluster data a cluster into database
     *
     * @param cluster the cluster.
     */
    fun addCluster(cluster: ClusterData)

    /**
     * list the application id list by spoolerUri from database
     *
     * @param spoolerUri of the application
     */
    fun spoolerApplications(spoolerUri: String): List<ApplicationData>

    /**
     * update job id and state for a application
     *
     * @param application : The application data.
     * @param jobId : The jobId, do not need update it if jobId is the default UNINITIALIZED_JOB_ID.
     * @param state : The job state need update to.
     * @param from : If null, do not care about the current job state, else, need check the existing job state.
     */
    fun updateJobIdAndState(application: ApplicationData, jobId: String, state: ApplicationState, from: List<ApplicationState>? = null): Boolean

    /**
     * list the application Data from database
     *
     * @param applicationId of the application
     */
    fun findApplication(applicationId: String): ApplicationData

    /**
     * Get time spent by the given application in the given state
     *
     * @param applicationId
     * @param state The state to query in
     * @return Time in seconds
     */
    fun getApplicationTransitionTimeTo(applicationId: String, state: ApplicationState): Long

    /**
     * Delete the given application from database
     *
     * @param applicationId
     */
    fun deleteApplication(applicationId: String)

    /**
     * Update application state
     *
     * @param applicationId
     * @param state application state
     * @param from if not null, run the state updated only if the application was in anyone of the specified states. The default value is null, no condition.
     * @return Boolean indicates whether if the application status has been updated.
     */
    fun updateApplicationState(applicationId: String, state: ApplicationState, from: List<ApplicationState>? = null): Boolean

    /**
     * Update application state
     *
     */
    fun updateApplicationState(application: ApplicationData, state: ApplicationState, from: List<ApplicationState>? = null): Boolean

    /**
     * Update application BackendOperaion
     *
     * @Param application
     * @Param backendOperation
     */
    fun updateApplicationBackendOperation(application: ApplicationData, backendOperation: String)

    /**
     * Add template
     *
     * @param template The template to add
     */
    fun addTemplate(template: TemplateData)

    /**
     * List created Cluster Template.
     *
     * @return List<TemplateData> all the created Cluster Template stored in GDL.
     */
    fun listTemplates(): List<TemplateData>

    /**
     * Find the template with the given id
     *
     * @param templateId of the template
     * @return the template
     */
    fun findTemplate(templateId: String): TemplateData

    /**
     * Delete Template
     *
     * @Param templateId
     */
    fun deleteTemplate(templateId: String)

    /**
     * Rename Template
     *
     * @param templateId
     * @param templateName (new template name）
     */
    fun renameTemplate(templateId: String, templateName: String)

    /**
     * Add an AWS SSM log into GDLServer DB
     *
     * @param ssmCommandData
     */
    fun addSsmCommandLog(ssmCommandData: SsmCommandData)

    /**
     * update command outcome for given entity and operation
     *
     * @param entity
     * @param entityId
     * @param operation
     * @param outcome
     * @param message
     */
    fun updateSsmCommandOutcome(entity: Entity, entityId: String, operation: String, outcome: SsmCommandData.SsmOutcome, message:String)

    /**
     * list the AWS SSM command Data from database
     *
     * @param entity
     * @param entityId
     * @param operation
     */
    fun loadSsmCommandLog(entity: Entity, entityId: String, operation: String): SsmCommandData?

    /**
     * list running ssm commands under a given cluster
     * @param clusterId
     */
    fun listRunningSsmCommands(clusterId: String): List<SsmCommandData>

    /**
     * delete Ssm Command Log
     * @param entity: CLUSTER or JOB
     * @param entityId: The identifier of thea CLUSTER or JOB. It can be aws cluster Id, if entity is CLUSTER. It can be application id, if entity is JOB.
     * @param operation: The operation.
     *
     */
    fun deleteSsmCommandLog(entity: Entity, entityId: String, operation: String)

    /**
     * list a list of jobs in database.
     *
     *@param filter JobFilter : start/pagesize and order by creation time.
     */
    fun listJobs(filter: JobFilter = JobFilter()): List<JobInfo>

    /**
     * Update job metadata in database.
     *
     *@param job the DB record for internal job object.
     */
    fun addOrUpdateJob(job: JobInfo)

    /**
     * Update job metadata in database.
     *
     *@param job the DB record for internal job object.
     */
    fun updateJob(job: JobInfo)

    /**
     * Find a job in database.
     *
     *@param clusterId
     *@param jobId
     */
    fun findJob(clusterId: String, jobId: String): JobInfo

    /**
     * list the job Data from database
     *
     * @param init builder of the JobFilter
     */
    fun listJobs(init: JobFilter.() -> Unit): List<JobInfo> = listJobs(JobFilter.filter(init))
}
