/*
 * Typed plugin settings read from a string map, each keyed by its option object's simple class
 * name. Each nested sealed class turns the raw text into its own type in value. Integer, duration
 * and boolean options fall back to their default when the key is missing or fails to parse, while
 * string options trim the entry. A missing value with no default ends in IllegalArgumentException.
 */
package com.raldanor.plugin.hpc.common

import java.time.Duration

sealed class HpcConfigOptions<T>(private val defaultValue: T? = null) {
    /**
     * Returns the raw entry, else the default, and throws IllegalArgumentException naming the key
     * when both are absent.
     */
    protected fun stringValue(env: Map<String, String>): Any {
        return env.getOrDefault(configKey(), defaultValue)
            ?: throw IllegalArgumentException("${this.configKey()} configuration property is mandatory and is not set. Please add it to hpc.efconf file.")
    }

    // The option's class name is used as its key in the configuration
    fun configKey() = this::class.simpleName!!

    abstract fun value(env: Map<String, String>): T

    sealed class HpcIntConfigOptions(val defaultValue: Int? = null) :
        HpcConfigOptions<Int>(defaultValue) {
        override fun value(env: Map<String, String>): Int {
            // A malformed number such as "abc" throws inside the try and yields the default;
            // requireNotNull fails only when there is no default either.
            return requireNotNull(try {
                env[this.configKey()]?.toInt() ?: defaultValue
            } catch (e: Exception) {
                defaultValue
            })
        }

        /**
         * With no key, value returns 24000; an entry of "500" returns 500.
         */
        object HPCC_SSM_OUTPUT_MAX_LENGTH : HpcIntConfigOptions(24000)
    }

    sealed class HpcStringConfigOptions(val defaultValue: String? = null) :
        HpcConfigOptions<String>(defaultValue) {
        /**
         * Trims after the lookup, so " eu-west-1 " becomes "eu-west-1"; a default value is trimmed
         * too.
         */
        override fun value(env: Map<String, String>): String =
            (env.getOrDefault(this.configKey(), this.defaultValue)
                ?: throw IllegalArgumentException("${this.configKey()} must be defined in hpc.efconf")).trim()


        object HPCC_AWS_BUCKET_ARN : HpcStringConfigOptions()
        object HPCC_AWS_PROFILE_NAME : HpcStringConfigOptions()
        object HPCC_AWS_REGION : HpcStringConfigOptions()
        object HPCC_PCLUSTER_ROLE_ARN : HpcStringConfigOptions()
        /**
         * The only string option here with a default; the others throw when they are unset.
         */
        object HPCC_SLURM_BIN_PATH : HpcStringConfigOptions("/opt/slurm/bin")
        object HPCC_SSM_ROLE_ARN : HpcStringConfigOptions()
        object EF_TEMP_ROOT : HpcStringConfigOptions()
        object HPCC_S3_ROLE_ARN : HpcStringConfigOptions()
    }

    sealed class HpcDurationConfigOptions(val defaultValue: Duration? = null) :
        HpcConfigOptions<Duration>(defaultValue) {
        override fun value(env: Map<String, String>): Duration =
            requireNotNull(try {
                // Duration.parse throws on malformed text, which the catch turns into the default;
                // "PT30M" gives thirty minutes.
                env[this.configKey()]?.let { Duration.parse(it) ?: defaultValue } ?: defaultValue
            }
            catch (e: Exception) {
                defaultValue
            })

        object HPCC_DELETED_CLUSTER_TTL : HpcDurationConfigOptions(Duration.parse("P1D"))
        /**
         * Duration parsing ignores case, so "PT5m" is five minutes.
         */
        object HPCC_REFRESH_JOB_TTL : HpcDurationConfigOptions(Duration.parse("PT5m"))
        object HPCC_FAILED_APPLICATION_TTL : HpcDurationConfigOptions(Duration.parse("P7D"))
        object HPCC_COMPLETED_APPLICATION_TTL : HpcDurationConfigOptions(Duration.parse("P7D"))
    }

    sealed class HpcBooleanConfigOptions(val defaultValue: Boolean? = false) : HpcConfigOptions<Boolean>(defaultValue) {
            override fun value(env: Map<String, String>): Boolean {
                return requireNotNull(try {
                    // toBoolean gives true only for "true" in any letter case, so present text
                    // such as "yes" yields false rather than the default.
                    env[this.configKey()]?.toBoolean() ?: defaultValue
                } catch (e: Exception) {
                    defaultValue
                })
            }

            object HPCC_USE_INSTANCE_PROFILE : HpcBooleanConfigOptions(false)
            object EF_RUNNING_ON_EC2 : HpcBooleanConfigOptions(false)
    }
}
