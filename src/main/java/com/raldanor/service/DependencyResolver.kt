/*
 * Contract for turning a URI into its ServiceDefinition.
 */
package com.raldanor.service

interface DependencyResolver {
    fun resolve(uri: String): ServiceDefinition
}
