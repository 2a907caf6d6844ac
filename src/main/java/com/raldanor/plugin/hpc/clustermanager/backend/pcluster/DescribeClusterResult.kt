package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * A data model for the JSON result of the command pcluster describe-cluster.
 *
 * Each of these classes represents a JSON element.
 */
class DescribeClusterResult(
    val creationTime: String,
    val headNode: DescribeClusterResultHeadNode?,
    val version: String,
    val clusterConfiguration: DescribeClusterResultClusterConfiguration,
    val tags: List<DescribeClusterResultTag>,
    val cloudFormationStackStatus: String,
    val clusterName: String,
    val computeFleetStatus: String,
    val cloudformationStackArn: String,
    val lastUpdatedTime: String,
    val region: String,
    val clusterStatus: String
)
