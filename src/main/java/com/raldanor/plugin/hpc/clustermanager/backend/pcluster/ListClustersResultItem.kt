package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * ListClustersResultItem contains the properties of the output of the following command:
 * pcluster list-clusters --region region-name
 * It represents part of the JSON output.
 * @property clusterName is the cluster name
 * @property version is the version
 * @property cloudformationStackStatus is the Cloudformation status
 * @property clusterStatus is the cluster status
 * @property cloudformationStackArn is the Cloudformation ARN.
 * @property region is the AWS region where the cluster is defined.
 * @constructor Instantiates a new [ListClustersResultItem]
 */
@Suppress("ConstructorParameterNaming")
class ListClustersResultItem(
        val clusterName: String,
        val cloudformationStackStatus: String,
        val cloudformationStackArn: String,
        val region: String,
        val version: String,
        val clusterStatus: String
)
