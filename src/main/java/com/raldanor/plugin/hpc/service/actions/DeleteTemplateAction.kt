/*
 * Deletes from storage the template whose id the environment supplies, then answers with a success
 * element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class DeleteTemplateAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        env.storage().deleteTemplate(env.templateId())
        return success("Template successfully deleted.")
    }
}
