/*
 * Builds a MultiLocationAgent from an inline location list of three hosts and checks the sequence
 * of url() results under each policy name. The second location has no port, and it comes out as
 * -1.
 */
package com.raldanor.service

import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MultiLocationAgentTest {
    private fun agent(policy: String) = MultiLocationAgent("demo", "os", DocumentBuilderFactory.newInstance()
        .apply { isNamespaceAware = true }.newDocumentBuilder().parse("""
            <ef:location-list xmlns:ef="http://www.raldanor.com/2000/RaldaNor" policy="$policy">
              <ef:location host="h1" port="1"/><ef:location host="h2"/><ef:location host="h3" port="3"/>
            </ef:location-list>""".byteInputStream()).documentElement)

    /**
     * Calls url() n times on the same agent, in order, so any state that the policy keeps between
     * calls shows in the list.
     */
    private fun MultiLocationAgent.urls(n: Int) = List(n) { url() }

    @Test
    fun policiesPickLocationsAsNamed() {
        // "round" cycles through the locations and wraps: the fourth call gives h1 again.
        assertEquals(listOf("//h1:1", "//h2:-1", "//h3:3", "//h1:1"), agent("round").urls(4))
        // With 200 draws, all three locations are expected to appear at least once.
        assertEquals(setOf("//h1:1", "//h2:-1", "//h3:3"), agent("random").urls(200).toSet())
        assertEquals(setOf("//h1:1"), agent("simple").urls(3).toSet())
        // An empty policy behaves like "simple" and stays on the first location.
        assertEquals(setOf("//h1:1"), agent("").urls(3).toSet())
    }
}
