/*
 * Job states; only Done, Exit and Expired set final to true.
 */
package com.raldanor.plugin.hpc.common.model

enum class EfJobStatus(val final: Boolean = false) {
    Pending,
    Running,
    Interrupted,
    Suspended,
    Unknown,
    Zombie,
    Done(true),
    Exit(true),
    Expired(true),
}
