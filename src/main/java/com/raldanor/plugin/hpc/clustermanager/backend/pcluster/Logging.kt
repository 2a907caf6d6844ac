package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.common.utils.log.Log

/*
 * Timing and failure logging around a block, as top-level functions and as extensions of Log.
 * Inline, so that the blocks may suspend and return from their callers.
 */

/**
 * Runs the block and logs at debug level how long it took
 */
inline fun <T> measureTime(log: Log, description: String, block: () -> T): T {
    // Taken before the block and logged in finally, so a throw or non-local return is timed too.
    val start = System.currentTimeMillis()
    try {
        return block()
    } finally {
        log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec")
    }
}

/**
 * Without this name the extension would have the same JVM signature as the top-level measureTime.
 */
@JvmName("logMeasureTime")
inline fun <T> Log.measureTime(description: String, block: () -> T): T = measureTime(this, description, block)

/**
 * Runs the block; if it throws, logs the error with the message and returns what onError gives for the exception
 */
inline fun <T> tryAndLog(log: Log, message: String, block: () -> T, onError: (Exception) -> T): T =
    try {
        block()
    } catch (e: Exception) {
        log.error(message, e)
        onError(e)
    }

/**
 * Runs the block; if it throws, logs the error with the message and returns null
 */
inline fun <T> tryAndLog(log: Log, message: String, block: () -> T): T? = tryAndLog(log, message, block) { null }

/**
 * The same clash, here with the top-level tryAndLog.
 */
@JvmName("logTryAndLog")
inline fun <T> Log.tryAndLog(message: String, block: () -> T): T? = tryAndLog(this, message, block)
