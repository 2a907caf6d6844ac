/*
 * Enumerates the actions known for a cluster, such as start, stop and delete.
 */
package com.raldanor.plugin.hpc.common.model

enum class ClusterAction {
    SHARE,
    START,
    STOP,
    REFRESH,
    DELETE,
    RENAME,
    RESTORE
}
