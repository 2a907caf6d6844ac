/*
 * Recreates a mapper by loading the class named in type and filling it from config; a null config
 * is read as an empty object.
 */
package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.Gson

data class RemoteUserMapperBuilder(val type: String, val config: String?) {

    fun build(): RemoteUserMapper {
        val gson: Gson = Gson()
        val configJSon = config ?: "{}"
        @Suppress("UNCHECKED_CAST")
        val c = Class.forName(this.type) as Class<RemoteUserMapper>
        return gson.fromJson(configJSon, c)
    }
}
