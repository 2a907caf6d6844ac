package com.raldanor.plugin.hpc.common.remoteuser

/**
 * This mapper always map the local user to the same known remote user.
 *
 * @property user the remote user every local user is mapped to
 */
data class SingleUserAsRemoteUserMapper(val user: String) : RemoteUserMapper {
    override fun toJsonString(): String {
        return super<RemoteUserMapper>.toJsonString()
    }

    /**
     * localUser is ignored, so every local user maps to the one remote account.
     */
    override fun mapToRemoteUser(localUser: String): String {
        return user
    }

    override fun description(): String {
        // For example, user "svc" gives "Single User (svc)".
        return "Single User ($user)"
    }
}
