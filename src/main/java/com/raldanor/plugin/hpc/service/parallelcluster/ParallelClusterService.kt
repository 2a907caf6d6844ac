/*
 * Scriptlet entry point that wraps a copy-data request for one application in a
 * CopyDataFromLocalAction and passes it, with the raldanor() context, to Runner.ElementRunner,
 * returning its Element.
 */
package com.raldanor.plugin.hpc.service.parallelcluster

import com.ef.AbstractScriptlet
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.service.Runner
import com.raldanor.plugin.hpc.service.parallelcluster.actions.CopyDataFromLocalAction
import org.w3c.dom.Element

/**
 * Exposes ParallelCluster actions as an Raldanor Scriptlet
 */
class ParallelClusterService(scriptletEnvironment: ScriptletEnvironment) : AbstractScriptlet(scriptletEnvironment) {

    fun copyDataFromLocal(applicationId: String): Element {
        // A new action is built per call, so each request carries only its own applicationId.
        return Runner.ElementRunner.run(raldanor(), CopyDataFromLocalAction(applicationId))
    }
}
