package com.raldanor.plugin.hpc.service

import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.container.DefaultPluginContainer
import java.io.Closeable

/**
 * A class that implements the [PluginContainer] interface.
 * It is a wrapper around an instance of the [DefaultPluginContainer]
 * class and exposes the [HpcProperties] of the given properties.
 *
 * @param container - an object of type [DefaultPluginContainer]
 * @param properties - the properties the [HpcProperties] calls are delegated to
 */
class HpcEnvironment(
    private val container: DefaultPluginContainer,
    properties: HpcScriptletProperties,
) : PluginContainer by container, HpcProperties by properties, Closeable {

    /**
     * Only the wrapped container is released; the properties object has nothing to close, and
     * later PluginContainer calls reach the closed container.
     */
    override fun close() {
        container.close()
    }
}
