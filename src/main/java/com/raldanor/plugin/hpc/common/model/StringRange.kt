/*
 * Closed range whose bounds and membership use String's lexicographic compareTo.
 */
package com.raldanor.plugin.hpc.common.model

data class StringRange(override val start: String, override val endInclusive: String) : ClosedRange<String>
