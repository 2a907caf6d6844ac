/*
 * Lists application states; each state reports whether it may be killed and an optional retention
 * time.
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.HpcConfigOptions
import java.time.Duration

enum class ApplicationState {
    PREPARING,
    PENDING,
    PREPARING_REMOTE,
    WAITING_FOR_SUBMISSION,
    VALIDATING,
    SUBMITTING,
    SUBMITTED {
        override fun killable() = false
    },
    COMPLETED {
        override fun killable() = false
        override fun ttl(environment: Map<String, String>) = HpcConfigOptions.HpcDurationConfigOptions.HPCC_COMPLETED_APPLICATION_TTL.value(environment)
    },
    ERROR {
        override fun killable() = false
        override fun ttl(environment: Map<String, String>) = HpcConfigOptions.HpcDurationConfigOptions.HPCC_FAILED_APPLICATION_TTL.value(environment)
    };

    /**
     * True for the first six states; SUBMITTED, COMPLETED and ERROR override it to false.
     */
    open fun killable(): Boolean = true
    /**
     * Null except for COMPLETED and ERROR, which read their durations from the environment.
     */
    open fun ttl(environment: Map<String, String>): Duration? = null
}
