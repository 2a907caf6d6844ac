/*
 * Cycles through resources with the inherited next, which wraps cursor modulo list size: with 3
 * items it picks 0,1,2,0.
 */
package com.raldanor.service.load_balancing

/**
 * The round-robin policy
 *
 */
class RoundRobinPolicy : LoadBalancePolicy {
    override var cursor = 0
    override fun <T> chooseResource(resources: List<T>): T? = next(resources)
}
