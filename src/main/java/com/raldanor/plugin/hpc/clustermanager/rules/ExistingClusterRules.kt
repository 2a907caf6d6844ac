/*
 * Offers every stored cluster that accepts jobs as a rule, using the cluster id as the rule id.
 * rule() does no lookup of its own. It returns an object that keeps only that id and queries
 * storage or the cluster manager on each call, so results follow the current cluster state.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData

/**
 * An implementation of the RuleFactory interface that creates rules applied to existing clusters
 */
class ExistingClusterRules(val container: PluginContainer) : RuleFactory {

  /**
   * Each value is the cluster's own label and ACL.
   */
  override fun listRules(): Map<String, Pair<String, AclData>> {
     return container.storage().listClusters()
         .filter { cluster -> cluster.acceptsJobs() }
         .associate { cluster -> cluster.id to Pair(cluster.label, cluster.acl) }
  }

  override fun rule(ruleId: String): ClusterRule {

     return object: ClusterRule {

        /**
         * Uses the container passed as an argument, not the factory's.
         */
        override fun findCluster(container: PluginContainer): ClusterData {
           return container.storage().findCluster(ruleId)
        }

        override fun listQueues(): List<QueueData> {
           return container.clusterManager().listClusterQueues(ruleId)
        }

        /**
         * Reads the cluster again on each call, through the factory's own container.
         */
        override fun acl(): AclData = findCluster(container).acl

        override fun listHosts(): List<HostData> {
           return container.clusterManager().listHosts(ruleId)
        }
     }
  }
}
