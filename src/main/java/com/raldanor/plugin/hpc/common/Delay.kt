/*
 * Suspends the calling coroutine for the given milliseconds without blocking its thread.
 */
package com.raldanor.plugin.hpc.common

class Delay {
    suspend fun delay(millis: Long) = kotlinx.coroutines.delay(millis)
}
