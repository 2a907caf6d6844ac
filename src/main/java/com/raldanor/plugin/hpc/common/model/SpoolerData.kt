/*
 * Names a spooler and its file path; fileName parses the path and returns its last element.
 */
package com.raldanor.plugin.hpc.common.model

import java.nio.file.Paths

data class SpoolerData(val uri: String, val name: String, val path: String) {
	fun fileName(): String = Paths.get(path).fileName.toString()
}
