package com.raldanor.service

import com.raldanor.model.service.AgentInfo
import org.w3c.dom.Element

class SingleLocationAgent(
    val name: String,
    val authority: String,
    location: Element
) : AgentInfo {
    private val host: String = location.getAttribute("host")
    private val port: String = location.getAttribute("port")

    var isLocal: Boolean = false
        private set

    override fun url(): String {
        return "//$host:${if (port.isNullOrBlank()) "-1" else port}"
    }
}
