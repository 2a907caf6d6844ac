/*
 * Has the application manager run the script at scriptPath for the application id, both fixed at
 * construction. It returns the plain success element once that call returns.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class RunValidationScriptAction(private val applicationId: String,
                                private val scriptPath: String
) : Action<Element> {
  override fun execute(env: HpcEnvironment): Element {
    env.applicationManager().runValidationScript(applicationId, scriptPath)
    return success()
  }
}
