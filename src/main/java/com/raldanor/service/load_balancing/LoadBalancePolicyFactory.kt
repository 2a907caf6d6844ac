package com.raldanor.service.load_balancing

/**
 * The load balance policy factory
 *
 */
object LoadBalancePolicyFactory {

    /**
     * Gets a policy given the policyID
     */
    fun getPolicy(policyId: String?): LoadBalancePolicy = when (policyId) {
        "round" -> RoundRobinPolicy()
        "random" -> RandomPolicy()
        else -> SimplePolicy()
    }
}
