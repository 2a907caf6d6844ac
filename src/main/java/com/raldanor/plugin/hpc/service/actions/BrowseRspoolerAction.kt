/*
 * Lists a job's spooler directory through the cluster manager and returns it as XML, wrapping the
 * file entries with the virtual root, path and sort key.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class BrowseRspoolerAction : Action<String> {
  override fun execute(env: HpcEnvironment): String {
    // The sort key goes both to the listing call and into the output.
    return toXml(env.vroot(), env.path(), env.clusterManager().browseRspooler(env.jobId(), env.path(), env.sortBy()), env.sortBy())
  }

  private fun toXml(vroot: String, path: String, files: List<SpoolerFileInfo>, sortBy: String) =
    Utils.marshalToXml(FileManagerItems(vroot, path, sortBy = sortBy, items = files))
}
