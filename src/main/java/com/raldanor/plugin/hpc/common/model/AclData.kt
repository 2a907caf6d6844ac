/*
 * Holds one access rule: an allow or deny priority plus the strings it selects.
 */
package com.raldanor.plugin.hpc.common.model

data class AclData(val priority: AclPriority, val select: List<String>) {

    companion object {
        const val APPLICATIONS_ADMIN = "allow-to[applications:admin]"
        const val ADMIN_ONLY = "admin-only"
    }

    enum class AclPriority {
        ALLOW,
        DENY
    }
}
