/*
 * Turns a parsed service definition XML document into a ServiceDefinition. It checks that the root
 * is ef:agent, picks an agent kind from the location elements, resolves every ef:include through
 * the dependency resolver, and then builds service infos keyed by URI. Spoolers are mapped by
 * their parent node, and each service takes the spooler of its nearest ancestor that declares one,
 * or else a default spooler built from properties. Any failed include or duplicate service URI
 * aborts the load.
 */
package com.raldanor.service

import com.raldanor.model.service.AgentInfo
import com.raldanor.model.service.ServiceInfo
import com.raldanor.model.service.SpoolerInfo
import com.raldanor.util.RaldaNorProperties
import com.raldanor.util.FileSystem
import com.raldanor.util.StringExpander
import com.raldanor.xml.XMLUtils.elements
import com.raldanor.xml.XMLUtils.lastElement
import mu.KotlinLogging
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.SAXException

private val log = KotlinLogging.logger {}

interface ServiceDefinitionLoader {
    val stringExpander: StringExpander
    val dependencyResolver: DependencyResolver
    val raldaNorProperties: RaldaNorProperties
    val fileSystem: FileSystem

    fun load(document: Document): ServiceDefinition {
        val agentElement = agentElement(document)
        val agentName = agentElement.getAttribute("id")
        val authority = agentElement.getAttribute("authority")

        // A multi-location agent needs an ef:location-list that has its own ef:location children;
        // otherwise a single location is used, and the !! assumes that lookup finds the location
        // already detected.
        val agent: AgentInfo = if (containsLocations(document)) {
            val locationList = locationListElement(document)
            if (locationList != null && containsLocations(locationList)) {
                MultiLocationAgent(agentName, authority, locationList)
            } else {
                SingleLocationAgent(agentName, authority, locationElement(document)!!)
            }
        } else {
            LocalAgent(agentName, authority)
        }

        // Resolve included SDFs, collecting the ones that fail
        val failedIncludes = mutableListOf<String>()
        // Every include is attempted so that all failures are reported together, one line per
        // expanded path; a blank xml attribute throws at once instead.
        document.documentElement
            .elements("http://www.raldanor.com/2000/RaldaNor", "include")
            .map {
                it.getAttribute("xml")
            }
            .onEach {
                if (it.isNullOrBlank()) throw SAXException("ef:include without xml attribute in ${describe()}")
            }
            .map { stringExpander.expandNotNull(it) }
            .forEach {
                try {
                    dependencyResolver.resolve(it)
                } catch (ex: Exception) {
                    failedIncludes.add(it)
                }
            }
        if (failedIncludes.isEmpty().not()) {
            throw SAXException(failedIncludes.joinToString(separator = "\n", transform = { "Could not parse included SDF: $it" }))
        }

        // These are keyed by the spooler's parent node so that findSpoolerForNode can match any
        // ancestor of a service; two spoolers under the same parent keep only the last.
        val spoolers = document.documentElement
            .elements("http://www.raldanor.com/2000/RaldaNor", "spooler")
            .associate { it.parentNode to spooler(agentName, it) }
        val serviceDefinitions = document.documentElement
            .elements("http://www.raldanor.com/2000/RaldaNor", "service")
            .map { serviceInfo(agentName, spoolers, it) }

        // This must run before associateBy, which would otherwise silently keep only the last
        // service for each URI.
        findDuplicates(serviceDefinitions)

        return ServiceDefinition(
            agent,
            serviceDefinitions.associateBy { it.uri() })
    }

    private fun spooler(agentName: String, spoolerElement: Element): SpoolerInfo =
        AgentSpoolerInfo(stringExpander, agentName, spoolerElement)

    fun findDuplicates(services: List<ServiceInfo>) {
        services.groupBy { it.uri() }
            .filter { (_, values) -> values.size > 1 }
            .forEach { (uri, _) -> throw DuplicateServiceException(uri) }
    }

    private fun serviceInfo(agentId: String, spoolers: Map<Node, SpoolerInfo>, service: Element): AgentServiceInfo =
        AgentServiceInfo(agentId, findSpoolerForNode(spoolers, service) ?: defaultSpooler(agentId), service)

    // Walks up the DOM tree to the nearest node that has a spooler defined
    private fun findSpoolerForNode(spoolers: Map<Node, SpoolerInfo>, node: Node?): SpoolerInfo? =
        when {
            // Passing the document root without a match means no ancestor declared a spooler, so
            // the caller falls back to defaultSpooler.
            node == null -> null
            else -> spoolers[node] ?: findSpoolerForNode(spoolers, node.parentNode)
        }

    /**
     * The directory is the expanded EF_SPOOLER_DIR when it is non-blank; otherwise it is efTmpDir
     * of the required EF_ROOT and the optional EF_TMP_DIR, so EF_ROOT is read only when that
     * fallback is needed.
     */
    fun defaultSpooler(agentName: String): SpoolerInfo = AgentSpoolerInfo(
        stringExpander,
        agentName,
        expandedProperty(RaldaNorProperties.Strings.EF_SPOOLER_DIR).takeIf { it.isNullOrBlank().not() }
            ?: fileSystem.efTmpDir(
                expandedRequiredProperty(RaldaNorProperties.Strings.EF_ROOT),
                expandedProperty(RaldaNorProperties.Strings.EF_TMP_DIR)
            ).absolutePath)

    fun expandedProperty(key: RaldaNorProperties.Strings) =
        stringExpander.expand(raldaNorProperties.optionalProperty(key))

    fun expandedRequiredProperty(key: RaldaNorProperties.Strings) =
        stringExpander.expandNotNull(raldaNorProperties.requiredProperty(key))

    /**
     * The root must be ef:agent in the RaldaNor namespace; otherwise the error is logged with
     * describe() and a SAXException ends the load.
     */
    private fun agentElement(document: Document): Element =
        document.documentElement.takeIf {
            it.namespaceURI == "http://www.raldanor.com/2000/RaldaNor" && it.localName == "agent"
        } ?: run {
            log.error("The RaldaNor SDF (${describe()}) must always have 'ef:agent' as root element")
            throw SAXException("The RaldaNor Service Definition File must have the 'ef:agent' tag as root element")
        }

    private fun containsLocations(document: Document) =
        containsLocations(document.documentElement)

    private fun containsLocations(element: Element) =
        element.elements("http://www.raldanor.com/2000/RaldaNor", "location").isNotEmpty()

    private fun locationListElement(document: Document) =
        document.lastElement("http://www.raldanor.com/2000/RaldaNor", "location-list")

    private fun locationElement(document: Document) =
        document.lastElement("http://www.raldanor.com/2000/RaldaNor", "location")

    /**
     * This text identifies the source document in error and log messages.
     */
    fun describe(): String

    class DuplicateServiceException(message: String) : Exception(message)
}
