/*
 * Acts as a predicate over environment entries that returns true for the entries to keep.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

class VariablesFilter(private val dropPrefixes: List<String>, private val dropVariables: List<String>, private val keepVariables: List<String>) : (Map.Entry<String, String>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, String>): Boolean {
        val variableName = entry.key
        // For example, with prefix "SM_", the name "SM_X" is dropped unless keepVariables contains
        // it, while "PATH" is kept. Matching is case-sensitive.
        val drop = dropPrefixes.any { variableName.startsWith(it) } || dropVariables.contains(variableName)
        return !drop || keepVariables.contains(variableName)
    }
}
