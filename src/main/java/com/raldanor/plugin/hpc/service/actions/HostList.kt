/*
 * Builds an XML view of a cluster's hosts that can only be written out, never read back. The
 * constructor turns each HostData into an ApplyACL that repeats the same ACL priority and select
 * string and wraps a Host with its status, resources, job slots and running-job count.
 * marshalToXml passes the whole object to Utils.marshalToXml.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

/**
 * The root element uses the GRID namespace, while each apply-acl element uses the RaldaNor
 * namespace.
 */
@XmlRootElement(name = "host-list", namespace = "http://www.raldanor.com/2000/GRID")
@XmlType(factoryMethod = "createInstanceJAXB")
internal class HostList(cluster: String, acl: AclData, hosts: List<HostData>) {

    @XmlAttribute val cluster : String = cluster

    /**
     * There is one ApplyACL per host, so the same priority and select values are repeated on every
     * entry; an empty host list gives no apply-acl elements.
     */
    @XmlElement(name = "apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor")
    private val acl: List<ApplyACL> = hosts.map {

        // The priority name is lowercased, so a name of "HIGH" is written as "high".
        val priority = acl.priority.name.lowercase()
        // joinToString uses the default ", " separator, so the list ["a", "b"] becomes "a, b" and
        // an empty list becomes "".
        val select = acl.select.joinToString()

        val status = HostStatus(it.status.base, it.status.batch, it.status.ef, it.status.grid)
        val resources = it.resources.map { r -> HostResource(r.name, r.properties, r.value) }

        val host = Host(it.name, it.ncpus, status, resources, it.jobSlots, HostUsage(it.usage.runningJobs))

        ApplyACL(priority, select, host)
    }

    @XmlAttribute private val type : String = "hpc"

    internal data class ApplyACL(
        @XmlAttribute private val priority : String,
        @XmlAttribute private val select : String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") private val host : Host) {}

    internal data class HostUsage(
        @XmlAttribute(name = "running-jobs") val runningJobs : Int)

    internal data class HostStatus(
        @XmlAttribute val base : String,
        @XmlAttribute val batch : String,
        @XmlAttribute val ef : String,
        @XmlAttribute val grid : String
    ) {}

    /**
     * The name is written as an attribute and the value as the element's text content.
     */
    internal data class HostResource (
        @XmlAttribute val name: String,
        val properties : Map<String, String>,
        @XmlValue val value : String
    ) {}

    internal class Host(
        @XmlAttribute val name: String,
        @XmlAttribute val ncpus: Int,
        @field:XmlElement(name = "status", namespace = "http://www.raldanor.com/2000/GRID")
        private val status: HostStatus,
        @field:XmlElement(name = "resource",namespace = "http://www.raldanor.com/2000/GRID")
        private val resources : List<HostResource>,
        @field:XmlElement(name = "job-slots", namespace = "http://www.raldanor.com/2000/GRID")
        private val jobSlots: Int,
        @field:XmlElement(name = "usage", namespace = "http://www.raldanor.com/2000/GRID")
        private val usage: HostUsage,
        ) {
        /**
         * Every host element carries type="hpc", just as the list does at its root.
         */
        @XmlAttribute private val type = "hpc"
    }

    companion object {
        @JvmStatic
        @Suppress("unused")  // referenced by JAXB through the @XmlType factoryMethod
        private fun createInstanceJAXB(): HostList {
            // Any attempt to unmarshal a HostList fails here.
            throw NotImplementedError(
                "An operation is not implemented: implement it if you need unmarshalling"
            )
        }
    }

    fun marshalToXml() : String { return Utils.marshalToXml(this) }
}
