/*
 * Writes a mapper as a RemoteUserMapperBuilder holding the mapper's class name and its own fields
 * as a JSON string.
 */
package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class RemoteUserMapperSerializer : JsonSerializer<RemoteUserMapper> {
    override fun serialize(
            mapper: RemoteUserMapper?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
    ): JsonElement {
        val gson = Gson()
        val className = mapper!!.javaClass.name
        // For example, SingleUserAsRemoteUserMapper("hpc") becomes type set to its full class name
        // and config set to {"user":"hpc"}.
        return gson.toJsonTree(RemoteUserMapperBuilder(className, gson.toJson(mapper)))
    }
}
