/*
 * Actions run against an HpcEnvironment to produce R; default methods build a success element and
 * read the first stored cluster or rule id.
 */
package com.raldanor.plugin.hpc.service

import com.ef.EFSuccess
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import org.w3c.dom.Element

interface Action<out R> {
    fun execute(env: HpcEnvironment): R

    fun success(message: String = "ok"): Element =
        EFSuccess(message).toElement()

    fun retrieveFirstClusterId(storage: Storage): String? =
        storage.listClusters().firstOrNull()?.id

    /**
     * Unlike the cluster lookup, first() throws when no rules are stored.
     */
    fun retrieveFirstRuleId(storage: Storage): String = storage
        .listRules()
        .first()
        .id
}
