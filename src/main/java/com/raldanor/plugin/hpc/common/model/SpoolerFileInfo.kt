/*
 * Describes one spooler file: type, modification time, size as text, and name.
 */
package com.raldanor.plugin.hpc.common.model

import java.time.ZonedDateTime

data class SpoolerFileInfo(val type: FileType, val modified: ZonedDateTime, val size: String, val name: String)
