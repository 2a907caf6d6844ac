package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * ListClustersResult contains the properties of the output of the following command:
 * pcluster list-clusters --region region-name
 * It represents part of the JSON output.
 * @property clusters is the array containing the [ListClustersResultItem].
 * For further information please refer to [ListClustersResultItem].
 * @constructor Instantiates a new [ListClustersResult]
 */
@Suppress("ConstructorParameterNaming")
class ListClustersResult(
        val clusters: List<ListClustersResultItem>
)
