/*
 * Drives the stored applications forward through the storage and the cluster manager. start
 * records a new application and hands it to its cluster's backend; refreshApplications steps each
 * stored application again and again until a step leaves its state unchanged;
 * refreshSubmittedApplications completes those whose jobs have all ended. Each state change is a
 * conditional storage update that also sets the state of the object in memory when it succeeds.
 * After each of these calls the status of the spoolers concerned is recomputed from all the
 * applications and jobs on the same spooler URI. A failing application is logged and set to ERROR
 * without stopping the others.
 */
package com.raldanor.plugin.hpc.applicationmanager

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.HpcConfigOptions
import com.raldanor.plugin.hpc.common.api.ApplicationManager
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.EfJobStatus
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SpoolerStatus
import java.io.File
import java.util.UUID

/**
 * Moves the applications through their states: prepared when started (PENDING), copied to their cluster once it accepts
 * jobs (PREPARING_REMOTE, WAITING_FOR_SUBMISSION), submitted (SUBMITTING, SUBMITTED), COMPLETED when all their jobs
 * have ended, and deleted when the TTL of COMPLETED or ERROR has passed. The status of their spoolers follows them.
 */
class DefaultApplicationManager(private val container: PluginContainer) : ApplicationManager {

    private fun storage() = container.storage()
    private fun log() = container.log()
    /**
     * The cluster is read again from storage on every call, and its backendName chooses the
     * backend.
     */
    private fun backend(application: ApplicationData) =
        container.backendFactory().backend(storage().findCluster(application.clusterId).backendName)

    /**
     * The row is written before preparation so that the ERROR update has a row to change; a
     * failing preparation is logged, not thrown, and the caller still gets the application, then
     * in ERROR.
     */
    override fun start(input: ApplicationInput): ApplicationData {
        val cluster = container.clusterManager().findCluster(input.ruleId)
        val application = ApplicationData(
            state = ApplicationState.PREPARING, id = UUID.randomUUID().toString(), clusterId = cluster.id, owner = input.owner,
            spooler = SpoolerData(input.spooler.uri, input.spooler.name, input.spooler.path), environment = input.environment,
            jobInput = input.job, remoteUser = cluster.remoteUserMapper.mapToRemoteUser(input.owner))
        storage().addApplication(application)
        try {
            container.backendFactory().backend(cluster.backendName).prepareApplication(application)
        } catch (e: Exception) {
            log().error("Preparation failed for application ${application.id}", e)
            updateApplicationState(application, ApplicationState.ERROR)
        }
        // Runs after a failed preparation as well, so the spooler status takes the ERROR into
        // account.
        updateSpoolerStatus(listOf(application))
        return application
    }

    override fun refreshApplications() {
        val applications = storage().listApplications()
        // Taken from the states read before the loop: an application that ends during this pass
        // still updates its spooler, while one already in a state with a TTL, which may be deleted
        // below, does not.
        val active = applications.filter { it.state.ttl(container.environment()) == null }
        applications.forEach { application ->
            try {
                // One pass may take an application through several states, e.g. PENDING to
                // PREPARING_REMOTE and on as far as the cluster manager allows; the loop ends when
                // a step leaves the state as it was, which is also the case after a TTL deletion.
                do {
                    val before = application.state
                    refresh(application)
                } while (application.state != before)
            } catch (e: Exception) {
                log().error("Refresh failed for application ${application.id}", e)
                // Unconditional: whatever state the failing step left, the application ends in
                // ERROR.
                updateApplicationState(application, ApplicationState.ERROR)
            }
        }
        updateSpoolerStatus(active)
    }

    // One step on from the application's state; the backends move the state of the object they are given
    private fun refresh(application: ApplicationData) {
        val clusterManager = container.clusterManager()
        when (application.state) {
            ApplicationState.PENDING ->
                if (storage().findCluster(application.clusterId).acceptsJobs())
                    // Conditional on PENDING, so a state set meanwhile by another caller, such as
                    // VALIDATING, is not overwritten.
                    updateApplicationState(application, ApplicationState.PREPARING_REMOTE, listOf(ApplicationState.PENDING))
            ApplicationState.PREPARING_REMOTE -> clusterManager.prepareRemoteForSubmit(application)
            ApplicationState.WAITING_FOR_SUBMISSION -> clusterManager.submit(application)
            ApplicationState.SUBMITTING -> clusterManager.checkSubmission(application)
            else -> application.state.ttl(container.environment())?.let { ttl ->
                if (CurrentTime.millis() - storage().getApplicationTransitionTimeTo(application.id, application.state) > ttl.toMillis()) {
                    log().debug("TTL of ${application.state} expired for application ${application.id}")
                    try {
                        // A failed remote deletion is only logged; the local files and the row are
                        // deleted anyway.
                        backend(application).deleteRemoteData(application)
                    } catch (e: Exception) {
                        log().error("Failed to delete remote data for application ${application.id}.", e)
                    }
                    deleteApplication(application)
                }
            }
        }
    }

    // A validation script runs while the application is PENDING, in its spooler with its environment; its failure is the application's
    override fun runValidationScript(applicationId: String, scriptPath: String) {
        val application = storage().findApplication(applicationId)
        // The conditional move lets only one caller validate a PENDING application; any other
        // state makes check throw IllegalStateException with this message.
        check(updateApplicationState(application, ApplicationState.VALIDATING, listOf(ApplicationState.PENDING))) {
            "Application $applicationId cannot be validated in state ${application.state}"
        }
        // The spooler path and script path reach bash as $0 and $1 rather than inside the command
        // string, so spaces or quotes in them are not read as shell syntax.
        val result = ShellCommand.exec(application.environment, "bash", "-c", "cd \"\$0\" && bash \"\$1\"", application.spooler.path, scriptPath)
        if (result.exitValue == 0) {
            // Back to PENDING only if nothing moved the application out of VALIDATING meanwhile.
            updateApplicationState(application, ApplicationState.PENDING, listOf(ApplicationState.VALIDATING))
        } else {
            updateApplicationState(application, ApplicationState.ERROR)
            // The message carries the script's standard error, or its standard output when the
            // error text is blank.
            throw Exception("Validation script $scriptPath failed for application $applicationId: ${result.stderr.ifBlank { result.stdout }}")
        }
    }

    // The remote data is the backend's (see ClusterManager.deleteRemoteData): here the local job files and the application
    override fun deleteApplication(application: ApplicationData) {
        // deleteRecursively returns false on failure, which is ignored: the row is removed even if
        // files remain.
        File(application.tmpDir(HpcConfigOptions.HpcStringConfigOptions.EF_TEMP_ROOT.value(container.environment()))).deleteRecursively()
        storage().deleteApplication(application.id)
    }

    override fun registerJobSubmission(application: ApplicationData, jobId: String): Boolean {
        val job = JobInfo(application).copy(jobId = jobId, submissionTime = CurrentTime.millis())
        // The job is stored only if this call moved the application from SUBMITTING to SUBMITTED,
        // so a second registration for the same application adds no job.
        return storage().updateJobIdAndState(application, jobId, ApplicationState.SUBMITTED, listOf(ApplicationState.SUBMITTING))
            .also { if (it) storage().addOrUpdateJob(job) }
    }

    override fun updateApplicationState(application: ApplicationData, state: ApplicationState, from: List<ApplicationState>?): Boolean =
        storage().updateApplicationState(application, state, from).also {
            // Logs only state changes that actually took place.
            if (it) log().debug("Application ${application.id} is $state")
        }

    // Called once the jobs are refreshed: a submitted application whose jobs have all ended is completed
    override fun refreshSubmittedApplications() {
        // an empty id list would be no filter at all
        val submitted = storage().listApplications().filter { it.state == ApplicationState.SUBMITTED }.ifEmpty { return }
        // One query for all submitted applications, grouped by application id.
        val jobsByApplication = storage().listJobs { applicationIds = submitted.map { it.id } }.groupBy { it.applicationId }
        submitted.forEach { application ->
            val jobs = jobsByApplication[application.id].orEmpty()
            // An application with no jobs yet stays SUBMITTED; one job without a final status is
            // enough to keep it there.
            if (jobs.isNotEmpty() && jobs.all { efStatus(it).final })
                updateApplicationState(application, ApplicationState.COMPLETED, listOf(ApplicationState.SUBMITTED))
        }
        // Covers every submitted application, completed in this call or not.
        updateSpoolerStatus(submitted)
    }

    /**
     * A status name matching no constant, including a missing one, becomes Unknown.
     */
    private fun efStatus(job: JobInfo) = EfJobStatus.values().firstOrNull { it.name == job.status.efStatus } ?: EfJobStatus.Unknown

    /**
     * Each spooler URI is handled once, and its status is built from all of its applications, not
     * only those passed in.
     */
    private fun updateSpoolerStatus(applications: List<ApplicationData>) =
        applications.map { it.spooler.uri }.distinct().forEach { uri ->
            try {
                // A URI with no application left keeps its previous status.
                val spoolerApplications = storage().spoolerApplications(uri).ifEmpty { return@forEach }
                val jobs = storage().listJobs { applicationIds = spoolerApplications.map { it.id } }
                container.spoolerManager().setSpoolerStatus(uri,
                    SpoolerStatus.from(log(), spoolerApplications.map { it.state }, jobs.map { efStatus(it) }))
            } catch (e: Exception) {
                // A failure for one spooler does not stop the others.
                log().error("Status update failed for spooler $uri", e)
            }
        }
}
