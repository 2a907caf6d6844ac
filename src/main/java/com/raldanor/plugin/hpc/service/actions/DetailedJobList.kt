/*
 * Builds a JAXB-annotated XML view of a cluster's jobs, turning each JobInfo into a DetailedJob
 * with nested Time, Parallel and Status values. The mapping runs once, in the constructor, and
 * marshalToXml then hands the whole object to Utils for serialisation. Epoch-millisecond
 * timestamps are read as UTC and split into separate date-part attributes. Every element name is
 * qualified with the same namespace as the root.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.StringRange
import com.raldanor.plugin.hpc.service.Utils
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue
import kotlin.jvm.JvmStatic

/**
 * The root element is "job-list", and cluster and type are written as its attributes.
 */
@XmlType(factoryMethod = "createInstanceJAXB")
@XmlRootElement(name = "job-list", namespace = "http://www.raldanor.com/2000/GRID")
class DetailedJobList(
    @XmlAttribute val cluster: String,
    clusterLabel: String,
    jobs: List<JobInfo>
) {

    /**
     * A constant attribute on the root. DetailedJob writes the same value on each job element.
     */
    @XmlAttribute
    private val type = "hpc"

    /**
     * This private property hides the constructor parameter of the same name. The list is built
     * once at construction, so later changes to the source JobInfo objects are not seen. Each
     * entry is marshalled as a repeated "job" element.
     */
    @XmlElement(name = "job", namespace = "http://www.raldanor.com/2000/GRID")
    private val jobs = jobs.map{
        // The clusterLabel argument fills clusterName for every job, while clusterId comes from
        // each JobInfo.
        DetailedJob(
            // jobs without a scheduler id are identified by their application id
            id = it.jobId ?: "app://${it.applicationId}",
            name = it.jobName,
            owner = it.owner,
            project = it.project,
            queue = it.queue,
            clusterId = it.clusterId,
            spoolerUri = it.spoolerUri,
            clusterName = clusterLabel,
            totalCpuUsage = it.totalCpuUsage,
            memoryUsage = it.memoryUsage,
            swapUsage = it.swapUsage,
            executionHost = it.executionHost,
            submissionTime = Time( it.submissionTime?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.UTC) } ),
            executionTime = Time( it.executionTime?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.UTC) } ),
            parallel = Parallel(StringRange(it.totalCpuUsage, it.totalCpuUsage)),
            account = it.account,
            executionDirectory = it.executionDirectory,
            reasons =  it.reasons,
            status = Status(it.status),
            location = "AWS Cloud"
        )
    }

    /**
     * Lets a single job that may be absent be passed in. A null job gives an empty list, so the
     * root is written with no job elements.
     */
    constructor(cluster: String, clusterLabel: String, job: JobInfo?): this(cluster, clusterLabel, listOfNotNull(job))

    companion object {
        @JvmStatic
        private fun createInstanceJAXB(): DetailedJobList? { TODO("implement it if you need unmarshalling") }
    }

    /**
     * These are immutable data holders whose fields are written as child elements. The reasons
     * list is wrapped in one wrapper element that holds a "reason" element for each string.
     */
    data class DetailedJob(
        @XmlAttribute val id: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val name: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val owner: String,
        @field:XmlElement(name="account", namespace = "http://www.raldanor.com/2000/GRID") val project: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val queue: String,
        @field:XmlElement(name = "cluster-id", namespace = "http://www.raldanor.com/2000/GRID") val clusterId: String,
        @field:XmlElement(name = "spooler-uri", namespace = "http://www.raldanor.com/2000/GRID") val spoolerUri: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val clusterName: String,
        @field:XmlElement(name = "total-cpu-usage", namespace = "http://www.raldanor.com/2000/GRID") val totalCpuUsage: String,
        @field:XmlElement(name = "memory-usage", namespace = "http://www.raldanor.com/2000/GRID") val memoryUsage: String,
        @field:XmlElement(name = "swap-usage", namespace = "http://www.raldanor.com/2000/GRID") val swapUsage: String,
        @field:XmlElement(name = "execution-host", namespace = "http://www.raldanor.com/2000/GRID") val executionHost: String,
        @field:XmlElement(name = "submission-time", namespace = "http://www.raldanor.com/2000/GRID") val submissionTime: Time,
        @field:XmlElement(name = "execution-time", namespace = "http://www.raldanor.com/2000/GRID") val executionTime: Time,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val parallel: Parallel,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val account: String,
        @field:XmlElement(name = "execution-directory", namespace = "http://www.raldanor.com/2000/GRID") val executionDirectory: String,
        @XmlElementWrapper(namespace = "http://www.raldanor.com/2000/GRID") @field:XmlElement(name = "reason", namespace = "http://www.raldanor.com/2000/GRID") val reasons: List<String>,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val status: Status,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val location: String
    ) {
        // Written as a "type" attribute on every job element.
        @XmlAttribute
        val type = "hpc"
    }

    /**
     * Carries one instant both as separate attributes (year, month, day, hour, minute) and as the
     * element's text.
     */
    data class Time(
        @XmlAttribute val year: String,
        @XmlAttribute val month: String,
        @XmlAttribute val day: String,
        @XmlAttribute val hour: String,
        @XmlAttribute val minute: String,
        @XmlValue val time: String
    ) {
        /**
         * All parts are formatted from the same ZonedDateTime, so they always agree. Epoch 0 in
         * UTC gives year "1970", month "01", day "01", hour "00", minute "00" and text
         * "1970-01-01T00:00:00". A null time makes every part an empty string.
         */
        constructor(time: ZonedDateTime?): this(
            time?.format(DateTimeFormatter.ofPattern("yyyy")) ?: "",
            time?.format(DateTimeFormatter.ofPattern("MM")) ?: "",
            time?.format(DateTimeFormatter.ofPattern("dd")) ?: "",
            time?.format(DateTimeFormatter.ofPattern("HH")) ?: "",
            time?.format(DateTimeFormatter.ofPattern("mm")) ?: "",
            time?.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) ?: "")
    }

    /**
     * min and max are written as attributes of the parallel element.
     */
    data class Parallel(
        @XmlAttribute val min: String,
        @XmlAttribute val max: String
    ){
        /**
         * Copies the start and the inclusive end of any ClosedRange of strings into min and max.
         */
        constructor(range: ClosedRange<String>) : this(range.start, range.endInclusive)
    }

    /**
     * Puts the grid and ef status strings in attributes, with the plain status as the element
     * text.
     */
    data class Status(
        @XmlAttribute val grid: String,
        @XmlAttribute val ef: String,
        @XmlValue val status: String
    ){
        /**
         * Reads all three values from the JobStatus at construction.
         */
        constructor(s: JobStatus) : this(s.gridStatus, s.efStatus, s.status)
    }

    /**
     * Delegates to Utils.marshalToXml with this whole object as the root.
     */
    fun marshalToXml(): String = Utils.marshalToXml(this)
}
