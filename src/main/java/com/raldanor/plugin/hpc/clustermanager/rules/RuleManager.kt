package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.model.AclData

/**
 * RuleManager is the public interface to access the cluster rules
 */
interface RuleManager {

  /** Finds a cluster rule from its identifier*/
  fun findRule(ruleId: String): ClusterRule

  /**
   * @return a map of rules, associated with their identifier. Each value in the map is a pair: the rule label and the ACL
   */
  fun listRules(): Map<String, Pair<String, AclData>>
}
