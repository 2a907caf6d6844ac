package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * DescribeClusterResultClusterConfiguration contains the properties of the output of the following command:
 * pcluster describe-cluster --region eu-west-1 -n cluster_name
 * It represents part of the JSON output.
 * @property url is the URL of the cluster configuration file
 * @constructor Instantiates a new [DescribeClusterResultClusterConfiguration]
 */
@Suppress("ConstructorParameterNaming")
class DescribeClusterResultClusterConfiguration(
        val url: String
)
