/*
 * Reads the current wall-clock time in epoch milliseconds through one shared object.
 */
package com.raldanor.plugin.hpc.common

object CurrentTime {
    fun millis(): Long = System.currentTimeMillis()
}
