/*
 * Resolves each cluster's HPC backend from its stored record and delegates cluster, job, host,
 * queue and remote spooler operations to it, keeping storage in step with what the backend
 * reports. The container supplies storage for clusters, applications, jobs and templates, a
 * factory that maps a backend name to an HpcBackend, logging and the current user. The rule
 * manager handles the rule-based lookups. Most per-cluster calls go through backend(), which
 * yields null when the cluster record is missing, so those calls do nothing or return an empty or
 * default value. The scheduleClusterFor* methods only write a new state, and sometimes new
 * options, into storage. Templates must parse, and ParallelCluster3 templates must also pass
 * pcluster CLI validation, before they are stored or applied.
 */
package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster3Cli
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterTemplate
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterTemplateParser
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.CommandFailureException
import com.raldanor.plugin.hpc.clustermanager.rules.RuleManager
import com.raldanor.plugin.hpc.common.pmap
import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterAction
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterInfo
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.model.TemplateInfo
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Holds no state of its own: every call fetches storage, the backend factory and the log from the
 * container again.
 */
class DefaultClusterManager(val container: PluginContainer, private val rules: RuleManager) : ClusterManager {

    private fun storage() = container.storage()
    private fun backendFactory() = container.backendFactory()
    /**
     * Internal rather than private, unlike the other two helpers, so code elsewhere in the module
     * can use it.
     */
    internal fun log() = container.log()

    /**
     * Groups stored clusters by backendName so each backend gets one refresh call with all of its
     * clusters. For example, clusters a and b on backend X and c on Y give two calls: X with [a,
     * b] and Y with [c].
     */
    override fun refreshClusters() {
        container.storage()
            .listClusters()
            .groupBy {
                it.backendName
            }
            .forEach { (backend, clusters) ->
                try {
                    // Both the factory lookup and the refresh sit inside the try, so a failure on
                    // one backend is logged and the remaining backends are still refreshed.
                    container.backendFactory().backend(backend).refreshClusters(clusters)
                } catch (e: Exception) {
                    container.log().error("refreshClusters failed for backend $backend", e)
                }
            }
    }

    override fun refreshJobs() {
        // Blocks the caller on the IO dispatcher until pmap has handled every cluster id.
        runBlocking(Dispatchers.IO) {
            // Only clusters that at least one application refers to are refreshed, and distinct()
            // makes sure each is visited once even when it has many applications.
            val clustersId = storage().listApplications().map { it.clusterId }.distinct()
            clustersId.pmap(RefreshClusterJobs(this@DefaultClusterManager))
        }
        // Runs only after all per-cluster job refreshes have finished, so it sees the freshly
        // stored job data.
        container.applicationManager().refreshSubmittedApplications()
    }

    /**
     * Only the application's owner may browse. A missing application and a non-owner produce the
     * same log message and an empty list, so the caller cannot tell them apart. Command failures
     * are logged and also give an empty list, while any other exception propagates.
     */
    override fun browseRspooler(applicationId: String, path: String, sortBy: String): List<SpoolerFileInfo> {
        val permissionDeniedErrorMessage = "Permission denied to browse remote spooler for application $applicationId"
        return try {
            val application = storage().findApplication(applicationId)
            if (container.currentUser() == application.owner) {
                val backend = backend(application.clusterId)
                // The debug line runs even when the backend is null or returns null, and orEmpty
                // then turns that null into an empty list.
                backend?.browseRspooler(application, path, sortBy).also {
                    log().debug("Browsing remote spooler for application $applicationId")
                }.orEmpty()
            } else {
                log().error(permissionDeniedErrorMessage)
                emptyList()
            }
        } catch (e: EntityNotFoundException) {
            log().error(permissionDeniedErrorMessage)
            emptyList()
        } catch (e: CommandFailureException) {
            log().error(e.message)
            emptyList()
        }
    }

    /**
     * Unlike browseRspooler, a failed application lookup is not caught here and propagates to the
     * caller. A missing cluster makes the copy a silent no-op.
     */
    override fun copyToLocalSpooler(applicationId: String, fileNames: String, path: String, localSpooler: String) {
        val application = storage().findApplication(applicationId)
        if (container.currentUser() != application.owner) {
            log().error("Permission denied to copy from remote spooler for application $applicationId")
            return
        }
        val backend = backend(application.clusterId)
        backend?.copyToLocalSpooler(application, fileNames, path, localSpooler)
    }

    override fun deleteRemoteData(spoolerUri: String) {
        val applications = storage().spoolerApplications(spoolerUri)
        // Order per application: remote data is removed first, then a submitted job is killed, and
        // the application is deleted last.
        applications.forEach { application ->
            try {
                // The backend is looked up again for the kill. If the cluster record is gone, both
                // steps are skipped and the application is still deleted.
                backend(application.clusterId)?.deleteRemoteData(application)
                if (application.jobSubmitted()) {
                    log().info("Deleting job ${application.jobId()} associated with application ${application.id}")
                    backend(application.clusterId)?.jobAction(application.clusterId, listOf(application.jobId()), JobAction.KILL)
                }
            } catch (e: Exception) {
                container.log()
                    .error("Failed to delete remote data for application ${application.id}.", e)
                // even if removal of remote data failed, continue to delete the application
            }
            log().info("Deleting application ${application.id}")
            container.applicationManager().deleteApplication(application)
        }
    }

    /**
     * Any failure to find the rule or resolve its cluster comes from the rule manager and is not
     * caught here.
     */
    override fun findCluster(ruleId: String) = rules.findRule(ruleId).findCluster(container)

    override fun clusterInfo(clusterId: String): ClusterInfo {
        val cluster = storage().findCluster(clusterId)
        return ClusterInfo(cluster.id, cluster.label)
    }

    /**
     * Forms the backend name from the arguments as given. For example, type "x" and scheduler "y"
     * give "x_y". The scheduler is not lowercased here, unlike in importCluster. Ids already
     * present in storage are removed, so only clusters that are not yet imported are returned.
     */
    override fun listClustersToImport(clusterType: String, scheduler: String, profileName: String, region: String, roleArn: String): Map<String, ClusterState> {
        val clusters = backendFactory().backend("${clusterType}_${scheduler}").clusterList(profileName, region, roleArn)
        // Checked with List.contains per backend entry, which is linear in the number of stored
        // clusters.
        val imported = container.storage().listClusters().map { it.id }
        return clusters.filterNot { (id, _) -> imported.contains(id) }
    }

    /**
     * Does nothing, without any error, when the application's cluster is not in storage.
     */
    override fun submit(application: ApplicationData) {
        val backend = backend(application.clusterId)
        backend?.submit(application)
    }

    override fun prepareRemoteForSubmit(application: ApplicationData) {
        val backend = backend(application.clusterId)
        backend?.prepareRemoteForSubmit(application)
    }

    /**
     * Returns the stored jobs of the spooler's applications plus one placeholder JobInfo for each
     * application that has no job. For example, applications A and B with jobs j1 and j2 both on A
     * give [j1, j2, JobInfo(B)].
     */
    override fun spoolerJobs(spoolerUri: String): List<JobInfo> {
        val s = storage()
        val spoolerApps = s.spoolerApplications(spoolerUri)
        val spoolerAppIds = spoolerApps.map { it.id }
        val jobsWithApp = s.listJobs { applicationIds = spoolerAppIds }
        val jobApps = jobsWithApp.map { it.applicationId }.distinct()
        val noJobApps = spoolerApps.filterNot { jobApps.contains(it.id) }
        return jobsWithApp + noJobApps.map { JobInfo(it) }
    }

    override fun hostInfo(hostName: String, clusterId: String): HostData {
        val backend = backend(clusterId)
        val info = backend?.hostInfo(hostName, clusterId)
        // Both a missing cluster and a backend that returns null give an unavailable host marked
        // "DELETED".
        return info ?: HostData.createUnavailableHost(hostName, clusterId, "DELETED")
    }

    //
    // Templates
    //
    private fun templateParsers(): List<TemplateParser<*>> = listOf(ParallelClusterTemplateParser)

    /**
     * Uses the first parser whose accept returns true. If that parser returns null, no later
     * parser is tried and the same "No parser found" exception is thrown as when nothing accepts
     * the template.
     */
    private fun parseTemplate(template: TemplateData): ClusterTemplate {
        val parser = templateParsers().firstOrNull { it.accept(template) }
        if (parser != null) {
            val parsedTemplate = parser.parse(template)
            if (parsedTemplate != null) {
                return parsedTemplate
            }
        }
        throw Exception("No parser found for Template[id=${template.id}, name=${template.name}]")
    }

    override fun listTemplates(): List<TemplateInfo> {
        // Templates that fail to parse are logged and dropped from the result instead of failing
        // the whole listing.
        return storage().listTemplates().map {
            try {
                return@map parseTemplate(it).templateInfo
            } catch (ex: Exception) {
                container.log().error("[DefaultClusterManager.listTemplates] error parsing template ${it.id}: ${ex.message}")
                null
            }
        }.filterNotNull()
    }

    /**
     * The "type" option is required for every template, so a template without it fails before
     * parsing. Only ParallelCluster3 templates need the four further options and a remote config
     * validation under temporary credentials. The template is stored only after validation and
     * parsing both succeed, so nothing is written on failure.
     */
    override fun addClusterTemplate(template: TemplateData) {
        val options = template.options

        val type = with(ParallelClusterTemplateParser) { options.requireParameter("type") }
        if (type == "ParallelCluster3") {
            val profileName = with(ParallelClusterTemplateParser) { options.requireParameter("profileName") }
            val pclusterRoleArn = with(ParallelClusterTemplateParser) { options.requireParameter("pclusterRoleArn") }
            val config = with(ParallelClusterTemplateParser) { options.requireParameter("config") }
            val region = with(ParallelClusterTemplateParser) { options.requireParameter("region") }

            val credentialsProvider = TemporaryCredentialsProvider(container, profileName, region, pclusterRoleArn)

            parallelClusterCli(credentialsProvider).validateClusterConfig(region, config)
        }

        parseTemplate(template)

        storage().addTemplate(template)
    }

    /**
     * A cluster in a waiting state is returned exactly as stored, without contacting the backend.
     * Otherwise the state and queues are always written. The options are written only when they
     * differ from the stored ones, and null is passed when they do not. A missing backend or a
     * null reply from it ends in an exception rather than stale data.
     */
    override fun updateAndGetClusterData(clusterId: String): ClusterData {
        val previousClusterData = describeCluster(clusterId)

        // if the cluster is in a transient state, return the same cluster data without modifying anything
        if (previousClusterData.state.isWaitingState()) return previousClusterData

        val backend = backend(clusterId)
        val updatedClusterData = backend?.clusterData(previousClusterData)

        if (updatedClusterData != null) {
            // we have the new cluster data, update cluster state and options in storage
            storage().updateCluster(clusterId, updatedClusterData.state, if (previousClusterData.options != updatedClusterData.options) updatedClusterData.options else null)
            storage().updateClusterQueues(clusterId, updatedClusterData.queues)
            return updatedClusterData
        }

        // we couldn't get the latest cluster data
        throw Exception("Up to date cluster data for cluster $clusterId cannot be retrieved")
    }

    /**
     * The backend is chosen by the parsed template's backend field, and the cluster it builds is
     * stored unchanged and returned.
     */
    override fun scheduleClusterForCreation(templateId: String, input: Map<String, String>): ClusterData {
        val clusterTemplate = parseTemplate(storage().findTemplate(templateId))
        val cluster = container.backendFactory().backend(clusterTemplate.backend).clusterFromTemplate(clusterTemplate, input)
        storage().addCluster(cluster)
        return cluster
    }

    /**
     * Validation runs before anything else, so a rejected update leaves the stored cluster
     * untouched. The later cast means only templates parsed as ParallelClusterTemplate can be
     * applied, and any other template fails with a cast error before storage changes.
     */
    override fun scheduleClusterForUpdate(templateId: String, clusterId: String) {
        val newTemplate = storage().findTemplate(templateId)

        // validate update
        validateUpdate(clusterId, newTemplate)

        // parse new template
        val parsedTemplate = parseTemplate(newTemplate) as ParallelClusterTemplate

        // the update options include the new rawConfig
        val cluster = container.storage().findCluster(clusterId)
        val oldOptions = Gson().fromJson(cluster.options, ParallelCluster.ParallelClusterOptions::class.java)
        // Stored options are JSON. The copy keeps every old option and replaces only config with
        // the new template's raw config, which is then saved under WAITING_FOR_UPDATE.
        val newOptions = oldOptions!!.copy(config = parsedTemplate.rawConfig)

        // store the new options and mark the cluster for update
        container.storage().updateCluster(clusterId, ClusterState.WAITING_FOR_UPDATE, Gson().toJson(newOptions))
    }

    /**
     * Uses the same required options as addClusterTemplate, but checks the config as an update of
     * the existing cluster id. Templates of any other type pass without validation.
     */
    private fun validateUpdate(clusterId: String, template: TemplateData) {
        val options = template.options

        val type = with(ParallelClusterTemplateParser) { options.requireParameter("type") }
        if (type == "ParallelCluster3") {
            val profileName = with(ParallelClusterTemplateParser) { options.requireParameter("profileName") }
            val pclusterRoleArn = with(ParallelClusterTemplateParser) { options.requireParameter("pclusterRoleArn") }
            val config = with(ParallelClusterTemplateParser) { options.requireParameter("config") }
            val region = with(ParallelClusterTemplateParser) { options.requireParameter("region") }

            val credentialsProvider = TemporaryCredentialsProvider(container, profileName, region, pclusterRoleArn)

            parallelClusterCli(credentialsProvider).validateClusterUpdate(region, clusterId, config)
        }
    }

    /**
     * Builds a new CLI wrapper for each call, bound to the given credentials.
     */
    private fun parallelClusterCli(credentialsProvider: TemporaryCredentialsProvider) = ParallelCluster3Cli(container.log(), credentialsProvider)

    override fun importCluster(id: String, label: String, type: String, scheduler: String, userMode: String, input: Map<String, String>): ClusterData {
        // The scheduler is lowercased for the backend name but uppercased for the stored scheduler
        // field. For example, type "t" and scheduler "AbC" give backend "t_abc" and scheduler
        // "ABC".
        val backend = "${type}_${scheduler.lowercase()}"

        // Starts from state UNKNOWN with no queues and an admin-only ACL. The backend may fill in
        // the data from input, and the cluster it returns is what gets stored.
        val cluster = container.backendFactory().backend(backend).importedCluster(
            ClusterData(
                id = id,
                label = label,
                state = ClusterState.UNKNOWN,
                backendName = backend,
                scheduler = scheduler.uppercase(),
                queues = emptyList(),
                acl = AclData(AclData.AclPriority.ALLOW, listOf("allow-to[applications:admin]", "admin-only")),
                remoteUserMapper = RemoteUserMapper.readFromString(userMode)
            ),
            input
        )
        storage().addCluster(cluster)
        return cluster
    }

    /**
     * Replaces the whole ACL, so entries from earlier shares are dropped. The two admin entries
     * are always kept first. For example, acl ["g1"] gives ["allow-to[applications:admin]",
     * "admin-only", "allow-to[applications:g1]"], and an empty list goes back to admin-only.
     */
    override fun shareCluster(clusterId: String, acl: List<String>) {
        container.storage().updateClusterAcl(
            clusterId,
            AclData(
                AclData.AclPriority.ALLOW,
                listOf(
                    "allow-to[applications:admin]",
                    "admin-only"
                ) + acl.map {
                    "allow-to[applications:$it]"
                })
        )
    }

    /**
     * Only records the waiting state; nothing here contacts the backend.
     */
    override fun scheduleClusterForDeletion(clusterId: String) {
        container.storage().updateCluster(clusterId, ClusterState.WAITING_FOR_DELETION)
    }

    override fun scheduleClusterForStop(clusterId: String) {
        container.storage().updateCluster(clusterId, ClusterState.WAITING_FOR_STOP)
    }

    override fun scheduleClusterForStart(clusterId: String) {
        container.storage().updateCluster(clusterId, ClusterState.WAITING_FOR_START)
    }

    override fun scheduleClusterForRestore(clusterId: String) {
        // Restoring sets the state to UNKNOWN in storage, with no call to the backend.
        container.storage().updateCluster(clusterId, ClusterState.UNKNOWN)
    }

    /**
     * Any failure, including a missing application, is logged and returns null.
     */
    override fun applicationInfo(applicationId: String): JobInfo? {
        return try {
            JobInfo(storage().findApplication(applicationId))
        } catch (e: Exception) {
            container.log().error("Application $applicationId not found", e)
            null
        }
    }

    /**
     * The stored job must exist even when the backend is reachable. Live backend data is merged
     * with the owning application and persisted. If the backend is missing or knows nothing of the
     * job, the stored job is returned unchanged. Any exception is logged and gives null.
     */
    override fun jobInfo(jobId: String, clusterId: String): JobInfo? {
        return try {
            val persistedJob = container.storage().findJob(clusterId, jobId)
            val job = backend(clusterId)?.jobInfo(clusterId, jobId)
            if (job != null) {
                val updatedJob = JobInfo(
                    container.storage().findApplication(persistedJob.applicationId), job
                )
                container.storage().updateJob(updatedJob)
                updatedJob
            } else {
                persistedJob
            }
        } catch (e: Exception) {
            container.log().error("Could not find job $jobId on cluster $clusterId", e)
            null
        }
    }

    override fun checkSubmission(application: ApplicationData) {
        backend(application.clusterId)?.checkSubmission(application)
    }

    override fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String {
        // An empty string stands for both a missing cluster and a null reply from the backend.
        return backend(clusterId)?.jobAction(clusterId, jobIds, action) ?: ""
    }

    /**
     * Only KILL has an effect, and other actions are ignored. The result is always an empty
     * string, whatever happened for each application.
     */
    override fun applicationAction(applicationIds: List<String>, action: JobAction): String {
        applicationIds.forEach { applicationId ->
            when (action) {
                JobAction.KILL -> applicationKill(applicationId)
                else -> Unit
            }
        }
        return ""
    }

    override fun describeCluster(clusterId: String) = storage().findCluster(clusterId)

    override fun listClusterRules() = rules.listRules()

    override fun listClusters() = storage().listClusters()

    /**
     * Empty when the cluster record is missing or the backend returns null.
     */
    override fun listHosts(clusterId: String) = backend(clusterId)?.listHosts(clusterId).orEmpty()

    override fun listRuleHosts(ruleId: String) = rules.findRule(ruleId).listHosts()

    override fun listJobs(clusterId: String) = storage().listJobs { clusterIds = listOf(clusterId) }

    override fun listClusterQueues(clusterId: String) = backend(clusterId)?.listQueues(clusterId).orEmpty()

    override fun listRuleQueues(ruleId: String) = rules.findRule(ruleId).listQueues()

    /**
     * A missing cluster and a backend failure both give an empty list, and only the failure is
     * logged.
     */
    override fun listJobActions(clusterId: String, jobId: String): List<JobAction> {
        val log = container.log()
        return try {
            backend(clusterId)?.listJobActions(clusterId, jobId).orEmpty()
        } catch (e: Exception) {
            log.error("Job actions could not be retrieved for job $jobId on cluster $clusterId", e)
            emptyList<JobAction>()
        }
    }

    /**
     * Decided from the stored application state alone, without asking the backend. A lookup
     * failure gives an empty list, not NO_ACTION.
     */
    override fun listApplicationActions(applicationId: String): List<JobAction> {
        val log = container.log()
        return try {
            val application = storage().findApplication(applicationId)
            if (application.state.killable()) {
                listOf(JobAction.KILL)
            } else {
                listOf(JobAction.NO_ACTION)
            }
        } catch (e: Exception) {
            log.error("listApplicationActions for application $applicationId failed", e)
            emptyList<JobAction>()
        }
    }

    /**
     * Actions depend only on the stored state. Any state not listed here is offered REFRESH alone.
     */
    override fun listClusterActions(clusterId: String): List<ClusterAction> {
        val cluster = storage().findCluster(clusterId)
        return when (cluster.state) {
            ClusterState.READY -> listOf(
                ClusterAction.STOP,
                ClusterAction.SHARE,
                ClusterAction.RENAME,
                ClusterAction.REFRESH,
                ClusterAction.RESTORE
            )
            ClusterState.CREATING -> listOf(
                ClusterAction.RENAME,
                ClusterAction.REFRESH
            )
            ClusterState.UPDATING -> listOf(
                ClusterAction.RENAME,
                ClusterAction.REFRESH
            )
            ClusterState.ERROR -> listOf(
                ClusterAction.RENAME,
                ClusterAction.DELETE,
                ClusterAction.RESTORE
            )
            ClusterState.UNKNOWN -> listOf(
                ClusterAction.RENAME,
                ClusterAction.REFRESH
            )
            // A stopped cluster can be deleted only when no application refers to it, which
            // requires scanning all applications.
            ClusterState.STOPPED -> listOf(
                ClusterAction.START,
                ClusterAction.RENAME,
                ClusterAction.REFRESH,
                ClusterAction.RESTORE
            ) + if (storage().listApplications().none { it.clusterId == clusterId }) {
                listOf(ClusterAction.DELETE)
            } else {
                emptyList()
            }
            else -> listOf(ClusterAction.REFRESH)
        }
    }

    /**
     * Marks the application as ERROR without calling the backend. The state goes through the
     * application manager first and is then written to storage directly. If the second write
     * fails, the error is logged and the first change stays in place.
     */
    private fun applicationKill(applicationId: String) {
        try {
            container.applicationManager().updateApplicationState(
                storage().findApplication(applicationId), ApplicationState.ERROR
            )
            storage().updateApplicationState(applicationId, ApplicationState.ERROR)
        } catch (e: Exception) {
            container.log().error("applicationKill failed for application $applicationId", e)
        }
    }

    /**
     * Only a missing cluster record is turned into null after logging. Any other exception from
     * storage or the factory reaches the caller.
     */
    internal fun backend(clusterId: String): HpcBackend? {
        return try {
            backendFactory().backend(storage().findCluster(clusterId).backendName)
        } catch (e: EntityNotFoundException) {
            container.log().error(e.message)
            null
        }
    }
}
