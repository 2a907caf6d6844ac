/*
 * Optional application and cluster ID lists for selecting jobs.
 */
package com.raldanor.plugin.hpc.common.model

class JobFilter {
    // Empty lists are reported as null.
    var applicationIds: List<String>? = null
        get() = field.takeUnless { it.isNullOrEmpty() }

    var clusterIds: List<String>? = null
        get() = field.takeUnless { it.isNullOrEmpty() }

    companion object {
        /**
         * Applies init to a new instance, e.g. filter { clusterIds = listOf(id) }.
         */
        fun filter(init: JobFilter.() -> Unit): JobFilter = JobFilter().apply(init)
    }
}
