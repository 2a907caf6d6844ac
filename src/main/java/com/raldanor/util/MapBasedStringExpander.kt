/*
 * Replaces $(name) and ${name} placeholders in a string with values from a fixed map, as a
 * StringExpander.
 */
package com.raldanor.util

import java.io.File
import kotlin.text.Regex

class MapBasedStringExpander(private val map: Map<String, String>): StringExpander {

    // Expands $(name) first, then ${name}; "/" becomes the file separator, unknown names stay as written
    override fun expandNotNull(key: String): String {
        // A ${x} inside a value inserted for $(name) is expanded by the outer pass.
        return expand("\\$\\{(.+?)}", expand("\\$\\((.+?)\\)", key))
    }

    private fun expand(regex: String, value: String): String {
        return value.replace(Regex(regex)) {
            // The lazy match makes "$(a)$(b)" yield the names "a" and "b", not "a)$(b".
            val group = it.groupValues[1]
            when (group) {
                "/" -> fileSeparator()
                else -> {
                    map[group] ?: it.value
                }
            }
        }
    }

    private fun fileSeparator(): String {
        return File.separatorChar.toString()
    }

}
