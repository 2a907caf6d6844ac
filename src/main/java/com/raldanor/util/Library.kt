package com.raldanor.util

// commodity scope functions

inline fun Boolean.ifTrueAlso(block: () -> Unit): Boolean {
    if (this) block()
    return this
}

inline fun Boolean.ifFalseAlso(block: () -> Unit): Boolean {
    if (!this) block()
    return this
}

/**
 * Returns the receiver unless it is null, empty or only whitespace.
 */
inline fun String?.ifNullOrBlank(block: () -> String): String = if (this.isNullOrBlank()) block() else this

/**
 * When a string is in the truth list.
 */
fun String?.isTrue(): Boolean = this?.trim()?.lowercase() in listOf(
    "true", "yes", "on"
)
