/*
 * Builds the JAXB view of a cluster's queues for XML output. The constructor copies each QueueData
 * into a nested Queue, and marshalToXml passes the whole object to Utils.marshalToXml. The root
 * element and each queue carry a fixed type attribute of "hpc" next to their other attributes.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(namespace = "http://www.raldanor.com/2000/GRID", name = "queue-list")
@XmlType(factoryMethod = "createInstanceJAXB")
class QueueList(
    @XmlAttribute
    val cluster: String,
    queues: List<QueueData>
) {
  /**
   * Each entry becomes a queue child element in the GRID namespace. The list is filled once in
   * init and never changed afterwards.
   */
  @field:XmlElement(name = "queue", namespace = "http://www.raldanor.com/2000/GRID")
  private val queues: List<Queue>

  @field:XmlAttribute
  private val type = "hpc"

  init {
    // Status is upper-cased here, so a QueueData status of "open" is written as "OPEN". Name and
    // the four job counts are copied unchanged.
    this.queues = queues.map {
      Queue(
          name = it.name,
          status = it.status.uppercase(),
          totalJobs = it.totalJobs,
          jobRunning = it.jobRunning,
          jobPending = it.jobPending,
          jobSuspended = it.jobSuspended
      )
    }
  }

  class Queue(
      @XmlAttribute
      val name: String,
      @field:XmlElement(name = "status", namespace = "http://www.raldanor.com/2000/GRID")
      private val status: String,
      @field:XmlElement(name = "jobs", namespace = "http://www.raldanor.com/2000/GRID")
      private val totalJobs: Int,
      @field:XmlElement(name = "job-running", namespace = "http://www.raldanor.com/2000/GRID")
      private val jobRunning: Int,
      @field:XmlElement(name = "job-pending", namespace = "http://www.raldanor.com/2000/GRID")
      private val jobPending: Int,
      @field:XmlElement(name = "job-suspended", namespace = "http://www.raldanor.com/2000/GRID")
      private val jobSuspended: Int
  ) {
    @field:XmlAttribute
    private val type = "hpc"
  }

  fun marshalToXml(): String = Utils.marshalToXml(this)

  companion object {
    @JvmStatic
    private fun createInstanceJAXB(): QueueList =
        TODO("implement it if you need unmarshalling")
  }
}
