/*
 * Groups a host's four status strings: base, batch, ef and grid.
 */
package com.raldanor.plugin.hpc.common.model

data class HostStatus(
    val base: String,
    val batch: String,
    val ef: String,
    val grid: String
)
