/*
 * Asks the cluster manager to copy the chosen job files from a path into the spooler directory,
 * then discards its result and returns a fixed success element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

import org.w3c.dom.Element

class CopyToLocalSpoolerAction: Action<Element> {
  override fun execute(env: HpcEnvironment): Element =
    env.clusterManager().copyToLocalSpooler(env.jobId(), env.fileNames(), env.path(), env.spoolerDir()).let {
      success("Data successfully copied to local spooler")
    }
}
