package com.raldanor.plugin.hpc.clustermanager.backend.aws

/**
 * The effect of a [PolicyStatement].
 */
enum class PolicyEffect {
    /**
     * Gson writes the constant's name, so its exact spelling is what appears in the JSON.
     */
    Allow
}
