package com.raldanor.plugin.hpc.clustermanager.rules

/**
 * An id for a cluster rule
 */
data class RuleId(val factoryName: String,  val id: String) {

   /** @return a String representation for this Id */
   fun stringValue(): String = "$factoryName/$id"

   companion object {

      /**
       * Creates a RuleId from a String
       */
      fun fromString(stringValue: String): RuleId {
         // With limit 2, only the first slash splits, so "StoredRules/a/b" gives the factory name
         // "StoredRules" and the id "a/b".
         val parts = stringValue.split("/", limit = 2)
         // An input with no slash throws.
         if (parts.size != 2) {
            throw IllegalArgumentException("Invalid rule id $stringValue: expected pattern <<name/id>>")
         }
         val name = parts[0]
         val id = parts[1]
         return RuleId(name, id)
      }
   }
}
