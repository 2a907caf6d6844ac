/*
 * Describes an agent: its name, authority, locality and an optional URL.
 */
package com.raldanor.model.service

interface AgentInfo {
    val name: String

    val authority: String

    val isLocal: Boolean

    fun url(): String?
}
