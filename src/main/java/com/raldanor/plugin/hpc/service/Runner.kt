package com.raldanor.plugin.hpc.service

import com.ef.EFError
import com.ef.EFSuccess
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.container.DefaultPluginContainer
import com.raldanor.util.RaldaNorPluginProperties
import org.w3c.dom.Element

/**
 * A runner for service actions.
 *
 * Use [StringRunner] or [ElementRunner] depending on the result type of your action
 */
sealed class Runner<T> private constructor() {

    object StringRunner : Runner<String>()

    object ElementRunner : Runner<Element>()

    /**
     * Runs the given action.
     *
     * @param raldanor - the RaldaNor Web Service environment
     * @param action             - the action to run
     * @return the action result
     */
    fun run(raldanor: ScriptletEnvironment, action: Action<T>): T {
        /**
         * This is taken before the configuration is read, so logged durations include loading it.
         */
        val started = System.currentTimeMillis()
        val log = raldanor.getLog("hpc")

        log.debug("Running " + action.javaClass)

        try {

            val configurationFile = raldaNorPluginProperties().getProperties(
                    raldanor.environment.getProperty("EF_ROOT"),
                    raldanor.environment.getProperty("EF_CONF_ROOT"),
                    "grid"
            ) { it.name.endsWith("conf") }



            val gridManagers = configurationFile.getProperty("EF_GRID_MANAGERS", "")

            // This is a substring test on the raw value, so "lsf,hpc" enables the action. A
            // missing property yields "" and skips it.
            if (!gridManagers.isEmpty() && gridManagers.contains("hpc")) {
                try {
                    val env = HpcEnvironment(
                            DefaultPluginContainer(raldanor),
                            HpcScriptletProperties(raldanor)
                    )

                    // use closes the environment after execute, also when execute throws. The
                    // throw then lands in the catch below.
                    return env.use { e ->
                        val results = action.execute(e)
                        log.debug("MONITORING: " + action.javaClass + " executed in " + (System.currentTimeMillis() - started) + " msec with outcome SUCCESS")
                        results
                    }
                } catch (e: Exception) {
                    log.debug("MONITORING: " + action.javaClass + " executed in " + (System.currentTimeMillis() - started) + " msec with outcome FAILURE" + ", exception " + e::class + " and error message " + e.message)
                    log.error("Cannot execute action " + action.javaClass, e)

                    return error(EFError(e))
                }

            } else {
                log.debug("MONITORING: " + action.javaClass + " was not executed as hpc plugin is disabled")
            }
        } catch (e: Exception) {
            log.error("Unable to load grid configuration files", e)

            return error(EFError(e))
        }

        /**
         * This is reached only when hpc is not listed. Callers then get an ok success even though
         * the action never ran.
         */
        return success(EFSuccess("ok"))
    }

    /**
     * Translates an error to the expected type T
     *
     * @param efError - the error
     * @return the error, formatted as the action's type
     */
    fun error(efError: EFError): T {
        // The casts hold because each object fixes T: StringRunner is Runner<String> and
        // ElementRunner is Runner<Element>. The private constructor keeps these the only
        // subclasses, so the when needs no else.
        return when (this) {
            is StringRunner -> efError.toXMLString() as T
            is ElementRunner -> efError.toElement() as T
        }
    }

    /**
     * Translates a success to the expected type T
     *
     * @param efSuccess - the success
     * @return the success, formatted as the action's type
     */
    fun success(efSuccess: EFSuccess): T {
        return when (this) {
            is StringRunner -> efSuccess.toString() as T
            is ElementRunner -> efSuccess.toElement() as T
        }
    }

    private fun raldaNorPluginProperties():RaldaNorPluginProperties {
        return RaldaNorPluginProperties
    }

}
