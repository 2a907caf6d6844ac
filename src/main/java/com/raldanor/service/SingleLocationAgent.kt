/*
 * Describes a non-local agent at one host and port, taken from an ef:location element.
 */
package com.raldanor.service

import com.raldanor.model.service.AgentInfo
import org.w3c.dom.Element

class SingleLocationAgent(
    override val name: String,
    override val authority: String,
    location: Element
) : AgentInfo {
    private val host: String = location.getAttribute("host")
    private val port: String = location.getAttribute("port")

    override var isLocal: Boolean = false
        private set

    /**
     * A blank port gives -1, for example host a with no port yields //a:-1.
     */
    override fun url(): String {
        return "//$host:${if (port.isNullOrBlank()) "-1" else port}"
    }
}
