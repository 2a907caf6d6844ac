package com.raldanor.service

import com.raldanor.model.service.AgentInfo
import com.raldanor.service.load_balancing.LoadBalancePolicy
import com.raldanor.service.load_balancing.LoadBalancePolicyFactory
import com.raldanor.xml.XMLUtils.elements
import org.w3c.dom.Element

/*
* This agent can be more than one agent if several
* locations are defined. In this case the address of the agent
* is choosen matching the policy.
* The locations are SingleLocationAgent.
*/
class MultiLocationAgent(override val name: String, override val authority: String, override val isLocal: Boolean, private val agentList: List<AgentInfo>?, private val loadBalancePolicy: LoadBalancePolicy) : AgentInfo {


    /**
     * The agent counts as local exactly when there are no location children. Each location shares
     * this agent's name and authority.
     */
    constructor(name: String, authority: String, locationList: Element) : this(name, authority,
            locationList.elements("http://www.raldanor.com/2000/RaldaNor", "location").isEmpty(),
            locationList.elements("http://www.raldanor.com/2000/RaldaNor", "location").map {
                SingleLocationAgent(name, authority, it)
            },
            LoadBalancePolicyFactory.getPolicy(locationList.getAttribute("policy")))

    /**
     * Advances the policy via next(), whereas url() uses chooseResource(). Both return null
     * without a list or a chosen agent.
     */
    operator fun next(): String? {
        return if(agentList != null)
            loadBalancePolicy.next(agentList)?.url()
        else
            null
    }

    override fun url(): String? {
        return if(agentList != null)
            loadBalancePolicy.chooseResource(agentList)?.url()
        else
            null
    }


}
