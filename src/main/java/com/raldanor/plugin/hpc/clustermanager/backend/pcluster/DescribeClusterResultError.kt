package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * DescribeClusterResultError contains the properties of the error output of the following command:
 * pcluster describe-cluster --region eu-west-1 -n cluster_name
 * @property message is the error message
 * @constructor Instantiates a new [DescribeClusterResultError]
 */
@Suppress("ConstructorParameterNaming")
class DescribeClusterResultError(
        val message: String
)
