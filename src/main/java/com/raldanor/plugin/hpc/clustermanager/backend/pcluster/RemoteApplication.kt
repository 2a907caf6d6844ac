/*
 * Derives the paths, names and environment that a remote job needs from one ApplicationData: paths
 * under the remote user's home for the spooler and job scripts, matching local paths under the
 * configured temp root, and S3 key prefixes. The local and remote script paths end in the same
 * three file names, so each local script corresponds to exactly one remote path. No state is held
 * beyond the two constructor values, so every call rebuilds its string.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.HpcConfigOptions
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData

/**
 * PCluster specific information about a remote HPC job
 *
 */
class RemoteApplication(private val efTempRoot: String, val application: ApplicationData) {

    /**
     * Reads the temp root from the container's environment through the EF_TEMP_ROOT option, so
     * callers holding a PluginContainer need not look it up.
     */
    constructor(container: PluginContainer, application: ApplicationData) : this(
        HpcConfigOptions.HpcStringConfigOptions.EF_TEMP_ROOT.value(container.environment()),
        application
    )

    /**
     * Spoolers are grouped per owner under the remote user's home, e.g. remoteUser "u1" and owner
     * "o1" give /home/u1/spoolers/o1.
     */
    private fun remoteSpoolerRoot() = "/home/${application.remoteUser}/spoolers/${application.owner}"
    fun remoteSpoolerPath() = "${remoteSpoolerRoot()}/${application.spooler.fileName()}"
    /**
     * The job directory is keyed by application id, and the three remote script paths below all
     * sit directly inside it.
     */
    fun remoteJobPath() = "/home/${application.remoteUser}/job/${application.id}"
    fun remoteJobScriptPath() = "${remoteJobPath()}/${jobScriptName()}"
    fun remoteEnvironmentScriptPath() = "${remoteJobPath()}/${environmentScriptName()}"
    fun remoteSubmitJobScriptPath() = "${remoteJobPath()}/${submitJobScriptName()}"
    private fun jobScriptName() = "job_script"
    private fun environmentScriptName() = "env_script.sh"
    private fun submitJobScriptName() = "submit_job.sh"

    fun localJobPath() = application.tmpDir(efTempRoot)
    fun localJobScriptPath() = "${localJobPath()}/${jobScriptName()}"
    fun localEnvironmentScriptPath() = "${localJobPath()}/${environmentScriptName()}"
    fun localSubmitJobScriptPath() = "${localJobPath()}/${submitJobScriptName()}"

    /**
     * In map addition the right side wins, so EF_USER and EF_SPOOLER replace any same-named
     * entries already in application.environment.
     */
    fun remoteEnvironment() = application.environment +
            mapOf(
                "EF_USER" to remoteUser(),
                "EF_SPOOLER" to remoteSpoolerPath()
            )

    fun remoteUser() = application.remoteUser

    /**
     * Spaces are removed and the id is appended, e.g. job name "my job" with id 42 gives
     * "myjob_42".
     */
    fun jobName() =
        "${application.jobInput.jobName.replace(" ", "")}_${application.id}"

    /**
     * S3 keys carry no leading slash and use "jobs" rather than the remote "job" directory, with
     * no user home in front.
     */
    fun s3SpoolerPath() = "spoolers/${application.owner}/${application.spooler.fileName()}"
    fun s3JobPath() = "jobs/${application.owner}/${application.id}"
}
