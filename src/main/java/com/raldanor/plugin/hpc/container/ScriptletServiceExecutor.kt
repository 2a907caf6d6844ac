/*
 * Adapts the scriptlet environment's service calls to ServiceExecutor. Synchronous calls go
 * through retrieveValue, which turns the returned XML node into trimmed output text or an
 * exception, while asynchronous calls are only scheduled and return nothing.
 */
package com.raldanor.plugin.hpc.container

import com.ef.XMLUtils
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import com.raldanor.scheduler.TriggerBuilder
import org.w3c.dom.Node

class ScriptletServiceExecutor(val env: ScriptletEnvironment): ServiceExecutor {
    override fun execute(sdf: String, uri: String, parameters: Map<String, String>): String {
        return retrieveValue(env.execute(sdf, uri, parameters), uri, sdf)
    }

    override fun executeAsUser(user: String, sdf: String, uri: String, parameters: Map<String, String>): String {
        return retrieveValue(env.executeAsUser(user, sdf, uri, parameters), uri, sdf)
    }

    /**
     * Schedules the call on a trigger that fires immediately with priority 1, so no result or
     * failure reaches the caller.
     */
    override fun executeAsynchronously(sdf: String, uri: String, parameters: Map<String, String>) {
        val simpleTrigger = TriggerBuilder.newSimpleTrigger()
            .withPriority(1)
            .startNow()
            .build()

        env.schedule(sdf, uri, parameters, simpleTrigger)
    }

    /**
     * A null node throws, and so does one containing an ef:error element, whose output text is put
     * in the message.
     */
    private fun retrieveValue(result: Node?, uri: String, sdf: String): String {
        if (result != null) {
            if (XMLUtils.getFirstElementByTagName(result, "ef:error") != null)
                throw Exception("[ScriptletServiceExecutor] Failed to execute service: $uri from sdf $sdf: ${XMLUtils.getEfOutputText(result).trim()}")

            return XMLUtils.getEfOutputText(result).trim()
        } else
            throw Exception("[ScriptletServiceExecutor] Failed to execute service: $uri from sdf $sdf: null result")
    }

}
