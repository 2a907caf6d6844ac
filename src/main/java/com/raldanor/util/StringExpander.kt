/*
 * Defines string expansion, where expand returns null for null and otherwise delegates to
 * expandNotNull.
 */
package com.raldanor.util

interface StringExpander {

    fun expandNotNull(key: String): String

    fun expand(key: String?) = key?.let { expandNotNull(it) }

}
