/*
 * Merges every plugin config file accepted by the filter, by default names ending in .efconf, into
 * one Properties object, reading a per-version conf folder first and a global folder second.
 */
package com.raldanor.util

import java.io.File
import java.util.Properties

object RaldaNorPluginProperties {
    fun getProperties(
        efRoot: String,
        efConfRoot: String,
        pluginName: String,
        filteringFunction: (File) -> Boolean = { it.name.endsWith(".efconf") }
    ): Properties =
        fileSystem().run {
            val versionConfFiles =
                filterFiles(filteringFunction, file("$efRoot/plugins/$pluginName", "conf"))

            val globalConfFiles =
                filterFiles(
                    filteringFunction,
                    file("$efConfRoot/plugins", pluginName)
                )

            // Load order matters: a key in a global file overrides the same key from a version
            // file.
            val confFiles = versionConfFiles + globalConfFiles

            properties().also { p ->
                confFiles.forEach {
                    it.inputStream().use {
                        p.load(it)
                    }
                }
            }
        }

    private fun fileSystem() = FileSystem

    private fun properties() = Properties()
}
