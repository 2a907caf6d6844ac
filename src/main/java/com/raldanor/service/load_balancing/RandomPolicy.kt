/*
 * Picks a uniformly random resource, or null if the list is empty.
 */
package com.raldanor.service.load_balancing

/**
 * The random policy (uniform distribution)
 *
 */
class RandomPolicy : LoadBalancePolicy {
    override var cursor = 0
    override fun <T> chooseResource(resources: List<T>): T? {
        val res = resources.randomOrNull()
        // On an empty list indexOf(null) is -1, so cursor becomes 0; with duplicates it points
        // past the first match.
        cursor = resources.indexOf(res) + 1
        return res
    }
}
