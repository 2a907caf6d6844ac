/*
 * Builds the cluster-list XML document from a list of cluster records. Each cluster becomes an
 * apply-acl element in a separate namespace that carries its ACL priority and select groups. That
 * element wraps a cluster element holding the id, label, queues, scheduler, state and groups. The
 * constructor argument is consumed only when the acl field is initialized.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterData

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import kotlin.jvm.JvmStatic

@XmlRootElement(name = "cluster-list", namespace = "http://www.raldanor.com/2000/GRID")
@XmlType(factoryMethod = "createInstanceJAXB")
class ClusterList(clusters: List<ClusterData>) {

  companion object {
    @JvmStatic
    private fun createInstanceJAXB(): ClusterList = TODO("implement it if you need unmarshalling")
  }

  @XmlElement(name = "apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor")
  private val acl = clusters.map { cluster ->
    ApplyACL(cluster.acl.priority.name.lowercase(), cluster.acl.select.joinToString(),
        Cluster(cluster.id, "hpc", cluster.label, queues = cluster.queues.joinToString(), scheduler = cluster.scheduler,
            status = cluster.state.name, userGroups = cluster.acl.select.joinToString()))
  }

  data class ApplyACL(@XmlAttribute private val priority: String,
                      @XmlAttribute private val select: String,
                      @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") private val cluster: Cluster)

  /**
   * Unlike the cluster in ClusterInfoAction, the label here is an attribute, and there is no link
   * or info message.
   */
  data class Cluster(@XmlAttribute private val id: String,
                     @XmlAttribute private val type: String,
                     @XmlAttribute private val name: String,
                     @XmlAttribute private val location: String = "AWS Cloud",
                     @XmlAttribute private val queues: String,
                     @XmlAttribute private val scheduler: String,
                     @XmlAttribute private val status: String,
                     @XmlAttribute private val userGroups: String)
}
