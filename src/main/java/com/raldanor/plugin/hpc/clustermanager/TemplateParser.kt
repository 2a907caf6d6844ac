/*
 * Declares a parser contract that builds a ClusterTemplate subtype T from TemplateData, with
 * helpers for fetching required map entries.
 */
package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.TemplateData

interface TemplateParser<T : ClusterTemplate> {
    fun accept(data: TemplateData): Boolean

    fun parse(data: TemplateData): T

    /**
     * A key that is absent or mapped to null throws IllegalArgumentException naming that key.
     */
    fun Map<String, String>.requireParameter(name: String): String {
        return get(name) ?: throw IllegalArgumentException("Missing <<$name>> config parameter")
    }

    fun Map<String, Any>.requireAnyParameter(name: String): Any {
        return get(name) ?: throw IllegalArgumentException("Missing <<$name>> config parameter")
    }
}
