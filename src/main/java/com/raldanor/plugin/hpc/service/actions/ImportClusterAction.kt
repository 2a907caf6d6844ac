/*
 * Registers an existing cluster with the environment's cluster manager. Identity, type, scheduler
 * and user mode are passed as named arguments, and the profile, region and ARN settings go in a
 * string map. A success element is returned only after importCluster returns.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Imports an existing cluster into the cluster manager.
 */
internal class ImportClusterAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val clusterManager = env.clusterManager()
        clusterManager.importCluster(
            id = env.clusterId(),
            label = env.clusterName(),
            type = env.clusterType(),
            scheduler = env.scheduler().uppercase(),
            userMode = env.userMode(),
            input = mapOf(
                "profileName" to env.profileName(),
                "region" to env.region(),
                "ssmRoleArn" to env.ssmRoleArn(),
                "bucketArn" to env.bucketArn(),
                "s3RoleArn" to env.s3RoleArn(),
                "pclusterRoleArn" to env.pclusterRoleArn()
            ))

        return success("Cluster successfully imported.")
    }
}
