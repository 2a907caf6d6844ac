package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads back the [RemoteUserMapperBuilder] json that [RemoteUserMapperSerializer] writes and builds its mapper
 */
class RemoteUserMapperDeserializer : JsonDeserializer<RemoteUserMapper> {
    /**
     * typeOfT and context are ignored, and a new Gson reads the builder, so adapters registered on
     * the calling Gson do not apply here.
     */
    override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
    ): RemoteUserMapper = Gson().fromJson(json, RemoteUserMapperBuilder::class.java).build()
}
