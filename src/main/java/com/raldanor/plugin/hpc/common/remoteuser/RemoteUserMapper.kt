/*
 * Turns a local user name into the remote user name used at job submission. Any implementation can
 * be written to JSON through RemoteUserMapperSerializer and read back through
 * RemoteUserMapperDeserializer.
 */
package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.GsonBuilder

/** RemoteUserMapper maps the local user to remote user during job submission */
interface RemoteUserMapper {

    fun mapToRemoteUser(localUser: String): String

    fun description(): String

    /** serialize object to Json String */
    fun toJsonString(): String =
            GsonBuilder()
                    .run {
                        // The serializer is registered under the runtime class, not the interface,
                        // because toJson(this) looks up adapters by the object's actual class.
                        this.registerTypeAdapter(
                                this@RemoteUserMapper::class.java, RemoteUserMapperSerializer())
                        this.create()
                    }
                    .toJson(this)

    companion object {
        // Parsing targets the interface type, so the registered deserializer decides which
        // implementation is returned.
        fun readFromString(json: String): RemoteUserMapper =
                GsonBuilder()
                        .run {
                            this.registerTypeAdapter(
                                    RemoteUserMapper::class.java, RemoteUserMapperDeserializer())
                            this.create()
                        }
                        .fromJson(json, RemoteUserMapper::class.java)
    }
}
