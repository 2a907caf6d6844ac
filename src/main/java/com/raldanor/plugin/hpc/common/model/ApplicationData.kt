/*
 * Holds one application's run data; state and backend operation can change, and the job id stays
 * null until jobId(String) sets it.
 */
package com.raldanor.plugin.hpc.common.model

data class ApplicationData(
        var state: ApplicationState,
        var backendOperation: String? = null,
        val id: String,
        val clusterId: String,
        val owner: String,
        val spooler: SpoolerData,
        val environment: Map<String, String>,
        val jobInput: JobInputData,
        val remoteUser: String) {

    private var jobId: String? = null
    fun jobSubmitted() = jobId != null

    /**
     * Throws IllegalArgumentException if called before the setter has stored an id.
     */
    fun jobId() = if (jobSubmitted()) jobId!! else throw IllegalArgumentException("Application $id has not been submitted yet.")

    fun jobId(jobId: String) {
        this.jobId = jobId
    }

    /**
     * A root of /tmp gives /tmp/owner/id.
     */
    fun tmpDir(efTempRoot: String) = "$efTempRoot/$owner/$id"

}
