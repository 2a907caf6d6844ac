/*
 * Builds a description of an agent's service from the DOM element of a service descriptor, and
 * tracks how long that description stays usable. The secondary constructor reads attributes and
 * namespaced child elements, and turns actions, options and metadata into maps through the
 * top-level helper functions. It also gathers apply-acl entries. canLive then uses a mutable
 * access time to report whether the information is still within its ttl.
 */
package com.raldanor.service

import com.raldanor.model.service.ActionInfo
import com.raldanor.model.service.ApplyACLInfo
import com.raldanor.model.service.MetadataInfo
import com.raldanor.model.service.OptionInfo
import com.raldanor.model.service.ServiceInfo
import com.raldanor.model.service.SpoolerInfo
import com.raldanor.common.utils.TTL
import com.raldanor.xml.XMLUtils.ancestorElements
import com.raldanor.xml.XMLUtils.elements
import org.w3c.dom.Element

/**
 * The service information. This class represent the content of an
 * agent file service descriptor.
 *
 */
data class AgentServiceInfo internal constructor(override val agentId: String,
                                                 override val spooler: SpoolerInfo,
                                                 override val authority: String,
                                                 override val serviceId: String,
                                                 override val name: String?,
                                                 override val ttl: Long,
                                                 override val actions: Map<String, ActionInfo>,
                                                 override val options: Map<String, OptionInfo>,
                                                 override val metadata: Map<String, MetadataInfo>,
                                                 override val aclInfo: List<ApplyACLInfo>) : ServiceInfo {

    /**
     * Build a new Service Information reading it from the XML
     * descriptor
     *
     * @param element The Service root's element
     */
    internal constructor(agentId: String,
                         spooler: SpoolerInfo,
                         element: Element) :
            this(agentId,
                 spooler,
                 element.getAttribute("authority"),
                 element.getAttribute("id"),
                 element.elements("http://www.raldanor.com/2000/RaldaNor", "name").firstOrNull()?.textContent,
                 TTL.getTime(element.getAttribute("ttl")) ?: DEFAULT_TIME_TO_LIVE,
                 element.elements("http://www.raldanor.com/2000/RaldaNor", "action")
                         .map { action(it) }
                         .associateBy { it.name },
                 element.elements("http://www.raldanor.com/2000/RaldaNor", "option")
                         .map { option(it) }
                         .associateBy { it.name },
                 element.elements("http://www.raldanor.com/2000/RaldaNor", "metadata")
                         .map { metadata(it) }
                         .associateBy { it.attribute },
                 getApplyACLInfo(element))

    /**
     * Zero means no time window has started. Because it is declared in the class body, it is left
     * out of the data class's equals, hashCode and copy.
     */
    private var accessTime: Long = 0

    /**
     * Returns 'true' if the information are considered "new", in other
     * case return 'false' and reset the access time
     */
    override fun canLive(): Boolean =
            if (accessTime == 0L) {
                // The first call, or the first call after an expiry, starts a new window and
                // always answers true.
                accessTime = currentTimeMillis()
                true
            } else {
                // With the default ttl of 0, elapsed time is never below 0, so every call after
                // the first one answers false and resets. The next call after that starts a new
                // window and answers true.
                val alive = (currentTimeMillis() - accessTime) < ttl
                // Resetting here makes the following call begin a fresh window instead of staying
                // expired.
                if (!alive) accessTime = 0
                alive
            }

    private fun currentTimeMillis(): Long = System.currentTimeMillis()
}

/**
 * The id is read once, when the object is built. A missing attribute gives an empty string under
 * DOM rules. When ids repeat, associateBy keeps the last element.
 */
internal fun action(element: Element) =
        object : ActionInfo {
            override val name = element.getAttribute("id")
        }

internal fun option(element: Element) =
        object : OptionInfo {
            override val name = element.getAttribute("id")
        }

/**
 * Map keys come from the attribute value, so a later duplicate replaces an earlier one.
 */
internal fun metadata(element: Element) =
        object : MetadataInfo {
            override val attribute = element.getAttribute("attribute")
            override val value = element.getAttribute("value")
        }

/**
 * Takes the apply-acl elements that ancestorElements yields for this element and keeps only those
 * whose select attribute is not empty.
 */
internal fun getApplyACLInfo(element: Element): List<ApplyACLInfo> {
    return element.ancestorElements() {
        it.namespaceURI == "http://www.raldanor.com/2000/RaldaNor" && it.localName == "apply-acl"
    }
            .filter { it.getAttribute("select") != "" }
            .map { ApplyACLInfo(it) }
}

/**
 * Default time for a service meta-information to live, in milliseconds
 */
private const val DEFAULT_TIME_TO_LIVE = 0L
