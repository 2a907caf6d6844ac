/*
 * Shares a cluster with the users or groups listed in a comma-separated ACL string, using the
 * cluster manager.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class ShareClusterAction(
    private val clusterId: String,
    private val acl: String
) : Action<Element> {
  override fun execute(env: HpcEnvironment): Element {
    // Splits on commas and trims each piece, so "a, b" gives ["a", "b"]. Empty pieces are kept as
    // empty strings, so "a,,b" gives ["a", "", "b"].
    val aclList = acl.split(",").map { it.trim() }
    env.clusterManager().shareCluster(clusterId, aclList)
    return success("Cluster successfully shared.")
  }
}
