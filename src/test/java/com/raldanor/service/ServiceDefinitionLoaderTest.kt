/*
 * Checks that ServiceDefinitionLoader turns the resource /sdf/demo.xml into an agent and its
 * services. loader() fills the loader's properties with fixed maps: two expander variables, two EF
 * properties, and a dependency resolver that records each URI it is asked for. The tests check the
 * parsed fields, how includes are expanded and what happens when an include fails, and which
 * spooler settings each service gets.
 */
package com.raldanor.service

import com.raldanor.util.FileSystem
import com.raldanor.util.MapBasedStringExpander
import com.raldanor.util.RaldaNorProperties
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.w3c.dom.Document
import org.xml.sax.SAXException

class ServiceDefinitionLoaderTest {
    /**
     * JUnit 5 makes a new instance for each test method by default, so this list starts empty in
     * every test.
     */
    private val resolved = mutableListOf<String>()

    /**
     * With failingInclude, the resolver still records the URI, and then check() throws
     * IllegalStateException("unreadable").
     */
    private fun loader(failingInclude: Boolean = false) = object : ServiceDefinitionLoader {
        override val stringExpander = MapBasedStringExpander(mapOf("EF_ROOT" to "/opt/ef", "EF_DATA_ROOT" to "/data"))
        override val dependencyResolver = object : DependencyResolver {
            override fun resolve(uri: String): ServiceDefinition {
                resolved += uri
                check(!failingInclude) { "unreadable" }
                return ServiceDefinition(LocalAgent("common", ""), emptyMap())
            }
        }
        // optionalProperty looks key.key up in a two-entry map and casts the result unchecked.
        // EF_SPOOLER_DIR is stored unexpanded, so the loader must expand it itself;
        // requiredProperty throws NullPointerException through !! for any other key.
        override val raldaNorProperties = object : RaldaNorProperties {
            @Suppress("UNCHECKED_CAST")
            override fun <Value> optionalProperty(key: RaldaNorProperties.EfProperty<Value>): Value? =
                mapOf<Any?, String>("EF_ROOT" to "/opt/ef", "EF_SPOOLER_DIR" to "\${EF_DATA_ROOT}/spoolers")[key.key] as Value?

            override fun <Value> requiredProperty(key: RaldaNorProperties.EfProperty<Value>): Value = optionalProperty(key)!!
        }
        override val fileSystem = FileSystem
        override fun describe() = "demo.xml"
    }

    /**
     * Parses a fresh document on each call, so no test sees another test's DOM.
     */
    private fun sdf(): Document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        .newDocumentBuilder().parse(javaClass.getResourceAsStream("/sdf/demo.xml"))

    @Test
    fun loadsAgentServicesOptionsAndActions() {
        val definition = loader().load(sdf())
        assertEquals(listOf("demo", "os", true), definition.agent.run { listOf(name, authority, isLocal) })
        assertEquals(setOf("//demo/submit", "//demo/hello"), definition.services.keys)
        val submit = definition.services.getValue("//demo/submit")
        assertEquals("Submit a job", submit.name)
        assertEquals(60_000L, submit.ttl)
        assertEquals(setOf("cores", "queue"), submit.options.keys)
        assertEquals(setOf("run"), submit.actions.keys)
        assertEquals("hpc", submit.metadata.getValue("category").value)
        assertEquals("allow", submit.aclInfo.single().priority)
        assertEquals(0L, definition.services.getValue("//demo/hello").ttl)
    }

    @Test
    fun includesAreExpandedAndResolved() {
        loader().load(sdf())
        // The include's EF_ROOT is expanded to /opt/ef before the resolver sees it, and only this
        // one URI is resolved.
        assertEquals(listOf("/opt/ef/lib/xml/common.xml"), resolved)
        // The resolver's own failure comes out as a SAXException whose message names the expanded
        // path and leaves out "unreadable".
        val failure = assertThrows(SAXException::class.java) { loader(failingInclude = true).load(sdf()) }
        assertEquals("Could not parse included SDF: /opt/ef/lib/xml/common.xml", failure.message)
    }

    @Test
    fun servicesTakeTheNearestSpoolerOrTheDefaultOne() {
        val services = loader().load(sdf()).services
        services.getValue("//demo/submit").spooler.run {
            // submit keeps its own spooler settings from the SDF: a 2 × 3_600_000 lifetime and the
            // hidden flag.
            assertEquals("/data/jobs", serverPath)
            assertEquals(2 * 3_600_000L, timeToLive)
            assertTrue(hidden)
        }
        services.getValue("//demo/hello").spooler.run {
            // hello gets the default: EF_SPOOLER_DIR, with ${EF_DATA_ROOT} expanded to /data, a
            // lifetime of 24 × 3_600_000, type "data", and not hidden.
            assertEquals("/data/spoolers", serverPath)
            assertEquals(24 * 3_600_000L, timeToLive)
            assertEquals("data", type)
            assertFalse(hidden)
        }
    }
}
