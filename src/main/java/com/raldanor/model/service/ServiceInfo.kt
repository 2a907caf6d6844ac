/*
 * Describes a service on an agent: its identity, lifetime, spooler, and keyed actions, options,
 * metadata and ACL rules.
 */
package com.raldanor.model.service

interface ServiceInfo {
    val agentId: String

    val authority: String

    val serviceId: String

    val name: String?

    val ttl: Long

    fun canLive(): Boolean

    /**
     * For example, agent a1 and service s2 give //a1/s2.
     */
    fun uri(): String = "//${agentId}/${serviceId}"

    val spooler: SpoolerInfo

    val actions: Map<String, ActionInfo>

    val options: Map<String, OptionInfo>

    val metadata: Map<String, MetadataInfo>

    val aclInfo: List<ApplyACLInfo>
}
