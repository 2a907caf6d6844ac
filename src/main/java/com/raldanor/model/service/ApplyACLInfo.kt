/*
 * Holds one ACL rule, with its pattern, selector type and priority, built directly or from an XML
 * element.
 */
package com.raldanor.model.service

import org.w3c.dom.Element

data class ApplyACLInfo(
    val pattern: String,
    val selectorType: String = "simple",
    val priority: String = "deny"
) {
    /**
     * Unrecognised or missing selectorType and priority fall back to simple and deny.
     */
    constructor(element: Element) : this(
        element.getAttribute("select"),
        element.getAttribute("selectorType").takeIf { it in setOf("simple", "xpath") } ?: "simple",
        element.getAttribute("priority").takeIf() { it in setOf("allow", "deny") } ?: "deny"
    )
}
