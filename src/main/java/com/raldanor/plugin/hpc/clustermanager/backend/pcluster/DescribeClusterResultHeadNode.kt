package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * DescribeClusterResultHeadNode contains the properties of the output of the following command:
 * pcluster describe-cluster --region eu-west-1 -n cluster_name
 * It represents part of the JSON output.
 * @property launchTime is the time
 * @property instanceId is the instance id
 * @property publicIpAddress is the public IP address
 * @property instanceType is the instance type. Eg t2.micro
 * @property state is the instnace state. Eg: running, pending, etc
 * @property privateIpAddress is the private IP address
 * @constructor Instantiates a new [DescribeClusterResultHeadNode]
 */
@Suppress("ConstructorParameterNaming")
class DescribeClusterResultHeadNode(
        val launchTime: String,
        val instanceId: String,
        val publicIpAddress: String,
        val instanceType: String,
        val state: String,
        val privateIpAddress: String
)
