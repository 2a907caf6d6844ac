package com.raldanor.plugin.hpc.common.model

/**
 * Object containing all data relative to a cluster rule
 */
data class ClusterRuleData(
    /**
     * Unique identifier
     */
    val id: String,

    /**
     * Name which can be used in the UI
     */
    val label: String,

    /**
     * Type of rule
     */
    val type: String,

    /**
     * ACL for the rule
     */
    val acl: AclData,

    /**
     * Rule options as json
     */
    val options: String
)
