@file:JvmName("AgentServiceInfoKt")

package com.raldanor.service

import com.raldanor.model.service.ActionInfo
import com.raldanor.model.service.ApplyACLInfo
import com.raldanor.model.service.MetadataInfo
import com.raldanor.model.service.OptionInfo
import com.raldanor.xml.XMLUtils
import org.w3c.dom.Element

internal fun action(element: Element) =
        object : ActionInfo {
            override val name = element.getAttribute("id")
        }

internal fun option(element: Element) =
        object : OptionInfo {
            override val name = element.getAttribute("id")
        }

internal fun metadata(element: Element) =
        object : MetadataInfo {
            override val attribute = element.getAttribute("attribute")
            override val value = element.getAttribute("value")
        }

internal fun getApplyACLInfo(element: Element): List<ApplyACLInfo> {
    return XMLUtils.ancestorElements(element) {
        it.namespaceURI == "http://www.raldanor.com/2000/RaldaNor" && it.localName == "apply-acl"
    }
            .filter { it.getAttribute("select") != "" }
            .map { ApplyACLInfo(it) }
}

/**
 * Default time for a service meta-information to live, in milliseconds
 */
internal const val DEFAULT_TIME_TO_LIVE = 0L
