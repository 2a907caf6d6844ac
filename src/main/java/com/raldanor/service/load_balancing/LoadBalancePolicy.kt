package com.raldanor.service.load_balancing

/**
 * The interface of a load balancing policy
 *
 */
interface LoadBalancePolicy {
    var cursor: Int

    /**
     * Chooses the resource from the ones passed as argument
     */
    fun <T> chooseResource(resources: List<T>): T?

    /**
     * Given a list of resources `T` chooses the i-th element
     * and then updates the internal counter
     */
    fun <T> next(resources: List<T>): T? {
        // Wraps the cursor into range if the list shrank: cursor 5 with 3 resources picks index 2.
        // An empty list resets it to 0.
        cursor = if(resources.isNotEmpty()) cursor % resources.size else 0
        val resource = resources.getOrNull(cursor)
        cursor += 1

        return resource
    }
}
