package com.raldanor.plugin.hpc.common.api

/**
 * Resolves a backend by name. Handling of unknown names is left to implementers.
 */
interface HpcBackendFactory {
    /**
     * Based on the input backend name, get backend object
     *
     * @param name String Backend name.
     * @return HpcBackend HpcBackend object.
     */
    fun backend(name: String): HpcBackend
}
