/*
 * Holds a template's id, name and option map as one value.
 */
package com.raldanor.plugin.hpc.common.model

data class TemplateData(
    val id: String,
    val name: String,
    val options: Map<String, String>
)
