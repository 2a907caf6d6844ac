package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.model.AclData

/**
 * A factory of cluster rules
 */
interface RuleFactory {

   /**
    * Creates a cluster rule given its identifier
    */
   fun rule(ruleId: String): ClusterRule

   /**
    * @return a map of rules, associated with their identifier. Each value in the map is a pair: the rule label and the ACL
    */
   fun listRules(): Map<String, Pair<String, AclData>>

   /**
    * @return a unique name for this factory
    */
   fun uniqueName(): String = this::class.simpleName!!
}
