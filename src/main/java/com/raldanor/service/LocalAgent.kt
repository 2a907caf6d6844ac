package com.raldanor.service

import com.raldanor.model.service.AgentInfo

class LocalAgent(val name: String, val authority: String) : AgentInfo {
    override fun url(): String? = null

    val isLocal = true

}
