/*
 * Sends rule lookups to one of two rule factories, keyed by each factory's unique name, using ids
 * of the form "factoryName/id". findRule splits the id and hands the rest to the matching factory.
 * listRules merges every factory's listing under the same prefixed ids, so each listed key can be
 * passed back to findRule.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData

/**
 * DefaultRuleManager is the default rule manager implementation
 */
class DefaultRuleManager(container: PluginContainer) : RuleManager {

  /**
   * Keys are each factory's uniqueName, which by default is its class simple name, such as
   * "StoredRules".
   */
  private val factories: Map<String, RuleFactory> = listOf<RuleFactory>(
      StoredRules(container),
      ExistingClusterRules(container)).associateBy { it.uniqueName() }

  override fun findRule(ruleId: String): ClusterRule {
     val id = RuleId.fromString(ruleId)
     // For example, "StoredRules/abc" selects StoredRules and asks it for rule "abc".
     val factory = factories[id.factoryName] ?: throw IllegalArgumentException("No rule found with name ${id.factoryName}")
     return factory.rule(id.id)
  }

  /**
   * Prefixing keeps ids from different factories apart: cluster "c1" is listed as
   * "ExistingClusterRules/c1".
   */
  override fun listRules(): Map<String, Pair<String, AclData>> =
      factories.values.map { factory -> factory.listRules()
            .mapKeys { e -> RuleId(factory.uniqueName(), e.key).stringValue() } }
            .flatMap { e -> e.entries }.associate { it.key to it.value }

}
