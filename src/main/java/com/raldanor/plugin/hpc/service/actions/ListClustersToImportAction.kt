/*
 * Asks the cluster manager which clusters can be imported, passing the environment's cluster type,
 * scheduler, profile name, region and role ARN, and returns the result marshalled to XML. Only the
 * map keys are kept. Each key becomes a cluster-to-import element with type "hpc" and the key as
 * its id, and the ClusterState values are dropped.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import kotlin.jvm.JvmStatic

class ListClustersToImportAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        return Utils.marshalToXml(ListClusters(env.clusterManager().listClustersToImport(env.clusterType(), env.scheduler(), env.profileName(), env.region(), env.pclusterRoleArn())))
    }

    @XmlRootElement(name="grid:clusters-to-import-list")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class ListClusters(clusters: Map<String, ClusterState>) {
        data class Cluster(@XmlAttribute val type: String="hpc", @XmlAttribute val id: String)
        @XmlElement(name="grid:cluster-to-import")
        private val clusters = clusters.map {
            /**
             * Map order decides the order of elements in the output.
             */
            Cluster(id = it.key)
        }
        companion object {
            /**
             * If JAXB ever tries to unmarshal a ListClusters, this throws NotImplementedError.
             */
            @JvmStatic private fun createInstanceJAXB(): ListClusters { TODO("implement it if you need unmarshalling") }
       }
    }
}
