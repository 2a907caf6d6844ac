/*
 * Renders one cluster's free and busy job slots as a pie chart and returns it as an XML string.
 * The cluster id comes from the environment, or from retrieveFirstClusterId when that id is blank.
 * The chart width and height strings from the environment are placed into the view element as they
 * are.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import kotlin.text.trimIndent

class ListHostsSlotsChartAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        return env.clusterId().let {
            if (it.isBlank()) retrieveFirstClusterId(env.storage())
            else it
        }.let {
            execute(env, it, env.chartWidth(), env.chartHeight())
        }
    }

    private fun execute(env: HpcEnvironment, clusterId: String?, width: String, height: String): String {
        // Without a cluster id, an empty output element is returned and no hosts are queried.
        if (clusterId == null) return "<ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'></ef:output>"
        val hosts = env.clusterManager().listHosts(clusterId)
        var tot = 0
        var busy = 0
        // Example: hosts with 8 and 4 slots running 3 and 1 jobs give tot 12 and busy 4, so the
        // series is 8,4 and the labels read Free (8),Busy (4).
        for (i in hosts) {
            tot += i.jobSlots
            busy += i.usage.runningJobs
        }
        return """
            <ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>
                <ch:chart xmlns:ch="http://www.raldanor.com/2010/chart">
                   <ch:data>
                      <ch:series>${tot - busy},${busy}</ch:series>
                      <ch:labels>Free (${tot - busy}),Busy (${busy})</ch:labels>
                   </ch:data>
                    <ch:view type="pie" width="$width" height="$height">
                       <ch:option name="is3D">false</ch:option>
                       <ch:option name="legend">bottom</ch:option>
                       <ch:option name="legendOrientation">vertical</ch:option>
                       <ch:option name="colors">99CC00,3399CC</ch:option>
                    </ch:view>
                </ch:chart>   
            </ef:output>
        """.trimIndent()
    }
}
