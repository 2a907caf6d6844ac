/*
 * An agent that is always local and so reports no URL.
 */
package com.raldanor.service

import com.raldanor.model.service.AgentInfo

class LocalAgent(override val name: String, override val authority: String) : AgentInfo {
    override fun url(): String? = null

    override val isLocal = true

}
