package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * DescribeClusterResultTag contains the properties of the output of the following command:
 * pcluster describe-cluster --region eu-west-1 -n cluster_name
 * It represents part of the JSON output.
 * @property value is the tag value
 * @property key is the tag key
 * @constructor Instantiates a new [DescribeClusterResultTag]
 */
@Suppress("ConstructorParameterNaming")
class DescribeClusterResultTag(
        val value: String,
        val key: String
)
