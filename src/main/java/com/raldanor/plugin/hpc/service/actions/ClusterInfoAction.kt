/*
 * Looks up a stored cluster, decodes its JSON options text into a string map, and marshals a
 * single cluster element as XML text. The secondary constructor flattens the cluster record into
 * attributes, with the label as the element's text. For backend pc_slurm it derives a
 * CloudFormation console link from the options; when that link can't be built it sets an info
 * message instead.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import com.google.gson.Gson

import java.lang.reflect.Type

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import kotlin.jvm.JvmStatic

class ClusterInfoAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        val cluster = env.storage().findCluster(env.clusterId())
        // Options are read as a flat name-to-string map; only the region and
        // cloudformationStackArn entries are read below.
        val optionsMap = Gson().fromJson<HashMap<String, String>>(cluster.options, HashMap::class.java as Type)
        return Utils.marshalToXml(Cluster(cluster, optionsMap))
    }

    @XmlRootElement(name = "cluster", namespace = "http://www.raldanor.com/2000/GRID")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class Cluster(
        @XmlAttribute private val id: String,
        @XmlAttribute private val type: String,
        @XmlAttribute private val location: String = "AWS Cloud",
        @XmlAttribute private val queues: String,
        @XmlAttribute private val scheduler: String,
        @XmlAttribute private val status: String,
        @XmlAttribute private val userGroups: String,
        @XmlAttribute private val userMode: String,
        @XmlAttribute private val link: String,
        @XmlAttribute private val infoMessage: String,
        @XmlValue private val name: String) {

        companion object {
            /**
             * Returns an empty string when either the stack ARN or the region option is missing.
             * For example, region eu-west-1 yields that region's console host, then the
             * CloudFormation stack-info path with region=eu-west-1 and the ARN as stackId.
             */
            private fun parallelClusterStackLink(optionsMap: Map<String, String>): String {
                val stackArn = optionsMap.get("cloudformationStackArn") ?: return ""
                val awsRegion = optionsMap.get("region") ?: return ""
                return awsConsoleEndpoint(awsRegion) + "/cloudformation/home?region=" + awsRegion + "#/stacks/stackInfo?stackId=" + stackArn
            }
            /**
             * GovCloud and the two China regions use their own console domains; any other region
             * gets a regional subdomain of the standard console domain.
             */
            private fun awsConsoleEndpoint(awsRegion: String) = when {
                    awsRegion in listOf("us-gov-east-1", "us-gov-west-1") -> "https://$awsRegion.console.amazonaws-us-gov.amazon.com"
                    awsRegion == "cn-north-1" -> "https://console.amazonaws.cn"
                    awsRegion == "cn-northwest-1" -> "https://cn-northwest-1.console.amazonaws.cn"
                    else -> "https://$awsRegion.console.aws.amazon.com"
            }
            @JvmStatic
            private fun createInstanceJAXB(): Cluster = TODO("implement it if you need unmarshalling")
        }

        /**
         * location keeps its default, and queues and ACL select groups are comma-joined.
         */
        constructor(cluster: ClusterData, optionsMap: Map<String,String>) : this(
            id = cluster.id,
            type = "hpc",
            queues = cluster.queues.joinToString(),
            scheduler = cluster.scheduler,
            status = cluster.state.name,
            userGroups = cluster.acl.select.joinToString(),
            userMode = cluster.remoteUserMapper.description(),
            link = if (cluster.backendName == "pc_slurm") { parallelClusterStackLink(optionsMap) } else { "" },
            infoMessage = if (cluster.backendName == "pc_slurm" && parallelClusterStackLink(optionsMap) == "") { "Use this ID to check for potential errors in the build of your cluster by going into your AWS console and checking the CloudFormation stack with the same name." } else { "" },
            name = cluster.label
        )

    }
}
