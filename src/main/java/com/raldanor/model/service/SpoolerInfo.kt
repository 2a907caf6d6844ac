/*
 * Describes a service's spooler: its paths, agent name, lifetime, type and visibility.
 */
package com.raldanor.model.service

interface SpoolerInfo {
    val serverPath: String

    val agentPath: String

    val agentName: String

    val timeToLive: Long

    val type: String

    val hidden: Boolean
}
