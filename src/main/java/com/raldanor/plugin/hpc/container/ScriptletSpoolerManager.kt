/*
 * Sets a spooler's status by storing the SpoolerStatus enum name in that spooler's metadata under
 * EF_SPOOLER_STATUS.
 */
package com.raldanor.plugin.hpc.container

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.common.api.SpoolerManager
import com.raldanor.plugin.hpc.common.model.SpoolerStatus

class ScriptletSpoolerManager(val raldanor: ScriptletEnvironment) : SpoolerManager {
    override fun setSpoolerStatus(spoolerUri: String, spoolerStatus: SpoolerStatus) {
        val spooler = raldanor.getSpooler(spoolerUri)

        // Writes only when the stored name differs, so setting the same status again leaves the
        // metadata untouched.
        if (spoolerStatus.name != spooler.getMetadata(EF_SPOOLER_STATUS)) {
            spooler.setMetadata(EF_SPOOLER_STATUS, spoolerStatus.name)
        }
    }

}
