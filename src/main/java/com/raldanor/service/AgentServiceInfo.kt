package com.raldanor.service

import com.raldanor.model.service.ActionInfo
import com.raldanor.model.service.ApplyACLInfo
import com.raldanor.model.service.MetadataInfo
import com.raldanor.model.service.OptionInfo
import com.raldanor.model.service.ServiceInfo
import com.raldanor.model.service.SpoolerInfo
import com.raldanor.util.TTL
import com.raldanor.xml.XMLUtils
import org.w3c.dom.Element

/**
 * The service information. This class represent the content of an
 * agent file service descriptor.
 *
 */
data class AgentServiceInfo internal constructor(val agentId: String,
                                                 val spooler: SpoolerInfo,
                                                 val authority: String,
                                                 val serviceId: String,
                                                 val name: String?,
                                                 val ttl: Long,
                                                 val actions: Map<String, ActionInfo>,
                                                 val options: Map<String, OptionInfo>,
                                                 val metadata: Map<String, MetadataInfo>,
                                                 val aclInfo: List<ApplyACLInfo>) : ServiceInfo {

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
                 XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "name").firstOrNull()?.textContent,
                 TTL.getTime(element.getAttribute("ttl")) ?: DEFAULT_TIME_TO_LIVE,
                 XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "action")
                         .map { action(it) }
                         .associateBy { it.name },
                 XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "option")
                         .map { option(it) }
                         .associateBy { it.name },
                 XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "metadata")
                         .map { metadata(it) }
                         .associateBy { it.attribute },
                 getApplyACLInfo(element))

    private var accessTime: Long = 0

    /**
     * Returns 'true' if the information are considered "new", in other
     * case return 'false' and reset the access time
     */
    fun canLive(): Boolean =
            if (accessTime == 0L) {
                accessTime = currentTimeMillis()
                true
            } else {
                val crc = (currentTimeMillis() - accessTime) < ttl
                if (!crc) accessTime = 0
                crc
            }

    private fun currentTimeMillis(): Long = System.currentTimeMillis()
}
