/*
 * Pairs a template's id and name with its queue names.
 */
package com.raldanor.plugin.hpc.common.model

data class TemplateInfo(
    val id: String,
    val name: String,
    val queues: List<String>
)
