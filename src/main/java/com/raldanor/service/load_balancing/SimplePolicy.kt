package com.raldanor.service.load_balancing

/**
 * The simple policy.Just choose the 1-st element of the list
 *
 */
class SimplePolicy : LoadBalancePolicy {
    override var cursor = 0
    override fun <T> chooseResource(resources: List<T>): T? {
        val res = resources.firstOrNull()
        // Always one past index 0, even when the list is empty.
        cursor = 1
        return res
    }
}
