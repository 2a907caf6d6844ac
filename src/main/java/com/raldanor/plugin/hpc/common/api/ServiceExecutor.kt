package com.raldanor.plugin.hpc.common.api

interface ServiceExecutor {

    /**
     * Execute the specified service on the given SDF and returns the produced output.
     * @param sdf
     * @param uri
     * @param parameters
     * @return the produced output
     *
     */
    fun  execute(sdf: String, uri: String, parameters : Map<String, String>) : String
    /**
     * Same as execute, but runs as the given user.
     */
    fun  executeAsUser(user : String, sdf: String, uri: String, parameters : Map<String, String>) : String
    /**
     * Returns nothing, so no output reaches the caller.
     */
    fun  executeAsynchronously(sdf: String, uri: String, parameters : Map<String, String>)
}
