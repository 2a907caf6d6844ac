/*
 * Builds an agent's spooler settings from raw, possibly blank strings or from a DOM element's
 * attributes. Each public constructor leads into the private one, which expands the server path
 * and fills in defaults: the server path for the agent path, a 24-hour time to live and the type
 * "data".
 */
package com.raldanor.service

import com.raldanor.model.service.SpoolerInfo
import com.raldanor.common.utils.TTL
import com.raldanor.util.StringExpander
import com.raldanor.util.isTrue
import org.w3c.dom.Element

private const val DEFAULT_TIME_TO_LIVE = 1000 * 60 * 60 * 24L /* 24hrs */

data class AgentSpoolerInfo(
        override val agentName: String,
        override val serverPath: String,
        override val agentPath: String,
        override val timeToLive: Long,
        override val type: String,
        override val hidden: Boolean): SpoolerInfo {

    /**
     * The agent path falls back to targetServerPath before expansion, so a blank agentPath keeps
     * any placeholder unexpanded. A non-blank ttl string is parsed by TTL.getTime, and a non-blank
     * type is trimmed.
     */
    private constructor(agentName: String,
                        targetServerPath: String, agentPath: String?,
                        timeToLive: String?,
                        type: String?,
                        hidden: Boolean,
                        stringExpander: StringExpander
    ) : this(agentName,
            stringExpander.expandNotNull(targetServerPath),
            if (agentPath.isNullOrBlank()) targetServerPath else agentPath,
            timeToLive?.takeIf { it.isNotBlank() }?.let { TTL.getTime(it) } ?: DEFAULT_TIME_TO_LIVE,
            if (type.isNullOrBlank()) "data".trim() else type.trim(),
            hidden)

    /**
     * A null or blank serverPath becomes the literal EF_SPOOLER_DIR placeholder, which the private
     * constructor then expands.
     */
    constructor(stringExpander: StringExpander, agentName: String, serverPath: String?, agentPath: String?, timeToLive: String?, type: String?, hidden: Boolean)
            : this(agentName,
            if (serverPath.isNullOrBlank()) "\${EF_SPOOLER_DIR}" else serverPath,
            agentPath, timeToLive, type, hidden, stringExpander)


    constructor(stringExpander: StringExpander, agentName: String, serverPath: String?) : this(stringExpander, agentName, serverPath, null, null, null, false)

    /**
     * DOM getAttribute returns an empty string for an absent attribute, so missing attributes fall
     * through to the blank-value defaults.
     */
    constructor(stringExpander: StringExpander, agentName: String, spoolerElement: Element)

            : this(stringExpander, agentName, spoolerElement.getAttribute("server"),
            spoolerElement.getAttribute("agent"),
            spoolerElement.getAttribute("ttl"),
            spoolerElement.getAttribute("type"),
            spoolerElement.getAttribute("hidden").isTrue())
}
