package com.raldanor.plugin.hpc.common.remoteuser

/**
 * This mapper maps each local user to the remote user with the same name.
 */
data class LocalUserAsRemoteUserMapper(val nothing: Void? = null) : RemoteUserMapper {
    /**
     * Gson omits the null field, so the stored config for this mapper is "{}".
     */
    override fun toJsonString(): String {
        return super<RemoteUserMapper>.toJsonString()
    }

    override fun mapToRemoteUser(localUser: String): String {
        return localUser
    }

    override fun description(): String {
        return "Multi User 1:1"
    }
}
