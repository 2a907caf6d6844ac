/*
 * Writes the three scripts a remote job needs into its local job directory. prepare resolves the
 * cluster's backend to build the submit script, builds an environment script from the remote job
 * script path, the application's remote environment and the variable filter, and builds the job
 * script itself. RemoteApplication supplies both the local paths written to and the remote path
 * placed inside the environment script. The filter decides which environment entries reach the
 * environment script.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.Shell
import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.util.FileSystem

class RemoteScript(
    private val container: PluginContainer,
    private val variablesFilter: (Map.Entry<String, String>) -> Boolean = VariablesFilter(
        dropPrefixes,
        dropVariables,
        emptyList()
    )
) {

    companion object {

        /**
         * A list of prefixes for variables that should be excluded from the environment
         */
        val dropPrefixes = listOf(
            "VDI_",
            "EXT_",
            "SM_",
            "HY_"
        )

        /**
         * A list of name of variables that should be excluded from the environment
         */
        val dropVariables = listOf(
            "SERVER_PORT",
            "SERVER_NAME",
            "APPLICATIONS_SERVICES_ROOT",
            "AWKPATH",
            "EFPLUGIN_NULLFILE",
            "EF_BROWSER_NAME",
            "EF_BROWSER_VERSION",
            "HISTCONTROL",
            "HISTSIZE",
            "HTTP_REFERER",
            "LESSOPEN",
            "PATH_TRANSLATED",
            "QUERY_STRING",
            "REMOTE_ADDR",
            "REMOTE_HOST"
        )
    }

    /**
     * The application's clusterId must resolve through container storage to a cluster whose
     * backendName the factory can build. All three scripts are generated before any file is
     * written, and the writes then run in the order submit, environment, job.
     */
    fun prepare(application: ApplicationData) {
        val remoteApp = remoteApplication(application)
        val backend: HpcBackend = container.backendFactory().backend(container.storage().findCluster(application.clusterId).backendName)
        val submitJobScript = shell().generateBashCommandScript(backend.getSubmitCommand(application))
        val environmentScript =
            shell().generateScriptWithEnv(remoteApp.remoteJobScriptPath(), remoteApp.remoteEnvironment(), variablesFilter)
        val jobScript = jobScript(application)
        fileSystem().apply {
            writeText(remoteApp.localSubmitJobScriptPath(), submitJobScript)
            writeText(remoteApp.localEnvironmentScriptPath(), environmentScript)
            writeText(remoteApp.localJobScriptPath(), jobScript)
        }
    }

    /**
     * Returns the FileSystem object itself, so writes go through its shared functions.
     */
    private fun fileSystem() = FileSystem

    /**
     * Each call creates a new Shell bound to the container's log.
     */
    private fun shell(): Shell = Shell(container.log())

    private fun remoteApplication(application: ApplicationData): RemoteApplication = RemoteApplication(container, application)

    /**
     * When commandType is "stdin", the user's input text becomes the job script verbatim. Any
     * other value, including an unrecognised one, wraps jobInput.command in a generated bash
     * script.
     */
    private fun jobScript(application: ApplicationData): String =
        when (application.jobInput.commandType) {
            "stdin" -> application.jobInput.input
            else -> shell().generateBashCommandScript(application.jobInput.command)
        }
}
