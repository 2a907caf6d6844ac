/*
 * A named host resource value, plus properties that default to empty.
 */
package com.raldanor.plugin.hpc.common.model

data class HostResource(
    val name: String,
    val value: String,
    val properties: Map<String, String> = mapOf()
)
