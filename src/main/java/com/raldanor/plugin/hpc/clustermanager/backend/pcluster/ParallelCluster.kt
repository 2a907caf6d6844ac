/*
 * Converts between generic ClusterData records and a typed ParallelCluster whose backend-specific
 * settings sit in ParallelClusterOptions, stored as JSON in ClusterData.options. One constructor
 * parses that stored JSON with Gson, and the other rebuilds the options from a string map while
 * keeping every other stored field. clusterData() goes the other way: it reduces the state to the
 * common ClusterState and serializes the options back to JSON. The SSM and S3 connection
 * parameters are derived on demand from the current options.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.Scheduler
import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3ConnectionParams
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper
import com.google.gson.Gson
import software.amazon.awssdk.arns.Arn

data class ParallelCluster(val id: String,
                           val label: String,
                           val state: ParallelClusterState,
                           val backendName: String,
                           val scheduler: Scheduler,
                           val queues: List<String>,
                           val acl: AclData,
                           val remoteUserMapper: RemoteUserMapper,
                           val options: ParallelClusterOptions) {

    /**
     * Scheduler.valueOf throws IllegalArgumentException when the stored scheduler name matches no
     * enum constant, so unknown names fail here rather than later.
     */
    constructor(cluster: ClusterData) : this(
            cluster.id,
            cluster.label,
            ParallelClusterState.from(cluster),
            cluster.backendName,
            Scheduler.valueOf(cluster.scheduler),
            cluster.queues,
            cluster.acl,
            cluster.remoteUserMapper,
            Gson().fromJson(cluster.options, ParallelClusterOptions::class.java))

    /**
     * Only the options are taken from input; id, state, ACL and the other fields come from the
     * stored cluster unchanged.
     */
    constructor(cluster: ClusterData, input: Map<String, String>) : this(
            cluster.id,
            cluster.label,
            ParallelClusterState.from(cluster),
            cluster.backendName,
            Scheduler.valueOf(cluster.scheduler),
            cluster.queues,
            cluster.acl,
            cluster.remoteUserMapper,
            ParallelClusterOptions(input))

    fun commonState(): ClusterState {
        return state.commonState()
    }

    /**
     * The state is stored only as its common ClusterState, so rebuilding via
     * ParallelClusterState.from works from that reduced value; options are serialized with Gson to
     * match the parsing in the first constructor.
     */
    fun clusterData(): ClusterData {
        return ClusterData(
                id,
                label,
                commonState(),
                backendName,
                scheduler.name,
                queues,
                acl,
                remoteUserMapper,
                Gson().toJson(options))
    }

    data class ParallelClusterOptions(val profileName: String,
                                      val region: String,
                                      val config: String? = null,
                                      val bucketArn: String,
                                      val ssmRoleArn: String,
                                      val s3RoleArn: String,
                                      val pclusterRoleArn: String,
                                      val cloudformationStackArn: String? = null,
                                      val instanceId: String? = null) {
        /**
         * The keys profileName, region, bucketArn, ssmRoleArn, s3RoleArn and pclusterRoleArn are
         * mandatory: a missing one makes requireNotNull throw IllegalArgumentException. The keys
         * config, cloudformationStackArn and instanceId become null when absent. Empty strings
         * pass the check.
         */
        constructor(input: Map<String, String>) : this(
                profileName = requireNotNull(input["profileName"]),
                region = requireNotNull(input["region"]),
                config = input["config"],
                bucketArn = requireNotNull(input["bucketArn"]),
                ssmRoleArn = requireNotNull(input["ssmRoleArn"]),
                s3RoleArn = requireNotNull(input["s3RoleArn"]),
                pclusterRoleArn = requireNotNull(input["pclusterRoleArn"]),
                cloudformationStackArn = input["cloudformationStackArn"],
                instanceId = input["instanceId"]
        )
    }

    /**
     * Adds no members of its own to SsmConnectionParams.
     */
    interface ParallelClusterConnectionParams: SsmConnectionParams

    fun connectionParams(): ParallelClusterConnectionParams {
        return object : ParallelClusterConnectionParams {
            override val profileName = options.profileName
            override val region = options.region
            /**
             * Property initializers run when connectionParams() builds the object, so a null
             * instanceId throws at that call, not at first use.
             */
            override val instanceId = options.instanceId ?: throw IllegalArgumentException("ParallelCluster master node instanceId must be set before using an SSM Connection")
            override val ssmRoleArn = options.ssmRoleArn
        }
    }

    fun s3ConnectionParameters(): S3ConnectionParams {
        return object : S3ConnectionParams {
            override val profileName = options.profileName
            override val region = options.region
            /**
             * Keeps only the resource part of the ARN, e.g. "arn:aws:s3:::my-bucket" gives
             * "my-bucket"; a malformed ARN makes Arn.fromString throw.
             */
            override val bucketName = Arn.fromString(options.bucketArn).resourceAsString()
            override val roleArn = options.s3RoleArn
        }
    }
}
