package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.google.gson.Gson

/** A gson instance to deserialize stored rule options */
internal val gson = Gson()

/**
 * An implementation of the RuleFactory interface that creates rules stored in the data store
 */
class StoredRules(private val container: PluginContainer) : RuleFactory {

  // Keys are the raw stored ids; DefaultRuleManager adds the factory prefix.
  override fun listRules(): Map<String, Pair<String, AclData>> =
    container.storage().listRules().associate { r -> r.id to Pair(r.label, r.acl) }

  override fun rule(ruleId: String): ClusterRule {
    val ruleData = container.storage().findRule(ruleId)
    // The type is a class name loaded by reflection and filled from the options JSON; an unknown
    // class throws ClassNotFoundException, and a class that is not a ClusterRule fails the cast.
    return gson.fromJson(ruleData.options, Class.forName(ruleData.type)) as ClusterRule
  }
}
