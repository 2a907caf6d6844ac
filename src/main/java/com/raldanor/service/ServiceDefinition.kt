/*
 * Pairs one agent with its services, keyed by string.
 */
package com.raldanor.service

import com.raldanor.model.service.AgentInfo
import com.raldanor.model.service.ServiceInfo

open class ServiceDefinition(val agent: AgentInfo, val services: Map<String, ServiceInfo>)
