package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData

/**
 * One configured rule. findCluster resolves its cluster through the given container. listHosts,
 * listQueues and acl take no arguments, so each instance carries its own rule data.
 */
interface ClusterRule {

    /**
     * Retrieve the cluster associated to the given rule data against the given user data.
     * @param container
     * @return The cluster found
     */
    fun findCluster(container: PluginContainer): ClusterData

    /**
     * Retrieve the list of hosts associated to the given rule data.
     * @return the host list found
     */
    fun listHosts(): List<HostData>

    /**
     * Retrieve the list of queues associated to the given rule data.
     * @return the queue list found
     */
    fun listQueues(): List<QueueData>

    /**
     * Retrieve the acl associated to the rule for access control
     * @return the acl object
     */
    fun acl(): AclData
}
