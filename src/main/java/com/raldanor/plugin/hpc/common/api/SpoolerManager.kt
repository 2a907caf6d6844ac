package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.SpoolerStatus

/**
 * Spoolers are addressed by URI, the same key Storage.spoolerApplications uses.
 */
interface SpoolerManager {

    /**
     * To Set the spooler status
     * @param spoolerUri : The spooler uri.
     * @param spoolerStatus : The spooler status.
     * @return Nothing.
     *
     * Update spooler status.
     */
    fun setSpoolerStatus(spoolerUri: String, spoolerStatus: SpoolerStatus)
}
