/*
 * Builds Job objects from a grid XML response for Jackson serialization. asList walks every job
 * element under the first job-list, while of takes only the first. Both delegate to createJob,
 * which copies the id and type attributes, the text of each named child element, the reasons list
 * and a GridStatus. Every value stays a string, including usage figures and times, exactly as the
 * XML text gives it.
 */
package com.raldanor.rest.grid;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.val;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Job {

    /**
     * Comes from the type attribute and is written to JSON as manager.
     */
    @JsonProperty("manager")
    private String type;
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("account")
    private String account;
    @JsonProperty("owner")
    private String owner;
    @JsonProperty("queue")
    private String queue;
    @JsonProperty("totalCpuUsage")
    private String totalCpuUsage;
    @JsonProperty("memoryUsage")
    private String memoryUsage;
    @JsonProperty("swapUsage")
    private String swapUsage;
    /**
     * Built by passing all execution-host elements and a comma separator to asText, so several
     * hosts can share this one string.
     */
    @JsonProperty("executionHosts")
    private String executionHosts;
    @JsonProperty("submissionTime")
    private String submissionTime;
    @JsonProperty("executionTime")
    private String executionTime;
    @JsonProperty("executionDirectory")
    private String executionDirectory;
    @JsonProperty("nice")
    private String nice;
    @JsonProperty("reasons")
    private List<Reason> reasons;
    @JsonProperty("status")
    private GridStatus status;

    /**
     * Returns an empty list when no job-list is found. Jobs are added in document order, including
     * job elements nested deeper under the list.
     */
    public static List<Job> asList(Node result) {
        final ArrayList<Job> list = new ArrayList<>();
        val jobList = XMLUtils.getFirstElementByTagName(result, "grid:job-list");
        if (jobList != null) {
            val jobs = jobList.getElementsByTagName("grid:job");
            for (int i = 0; i < jobs.getLength(); i++) {
                list.add(createJob((Element) jobs.item(i)));
            }
        }
        return list;
    }

    /**
     * Returns only the first job element of the first job-list.
     */
    public static Job of(Node result) {
        val jobList = XMLUtils.getFirstElementByTagName(result, "grid:job-list");
        return createJob((Element) jobList.getElementsByTagName("grid:job").item(0));
    }

    /**
     * Each text field matches elements with the given tag anywhere under this job. A same-named
     * element inside a nested child is matched too.
     */
    private static Job createJob(Element jobElement) {
        final Job job = new Job();
        job.id = jobElement.getAttribute("id");
        job.type = jobElement.getAttribute("type");
        job.name = XMLUtils.asText(jobElement.getElementsByTagName("grid:name"));
        job.account = XMLUtils.asText(jobElement.getElementsByTagName("grid:account"));
        job.owner = XMLUtils.asText(jobElement.getElementsByTagName("grid:owner"));
        job.queue = XMLUtils.asText(jobElement.getElementsByTagName("grid:queue"));
        job.totalCpuUsage = XMLUtils.asText(jobElement.getElementsByTagName("grid:total-cpu-usage"));
        job.memoryUsage = XMLUtils.asText(jobElement.getElementsByTagName("grid:memory-usage"));
        job.swapUsage = XMLUtils.asText(jobElement.getElementsByTagName("grid:swap-usage"));
        job.executionHosts = XMLUtils.asText(jobElement.getElementsByTagName("grid:execution-host"), ",");
        job.submissionTime = XMLUtils.asText(jobElement.getElementsByTagName("grid:submission-time"));
        job.executionTime = XMLUtils.asText(jobElement.getElementsByTagName("grid:execution-time"));
        job.executionDirectory = XMLUtils.asText(jobElement.getElementsByTagName("grid:execution-directory"));
        job.nice = XMLUtils.asText(jobElement.getElementsByTagName("grid:nice"));
        // reasons and status each use the first matching element under the job. createReasons
        // accepts a missing reasons element and returns an empty list for it.
        val reasonsElement = XMLUtils.getFirstElementByTagName(jobElement, "grid:reasons");
        job.reasons = Job.createReasons(reasonsElement);
        val statusElement = XMLUtils.getFirstElementByTagName(jobElement, "grid:status");
        job.status = GridStatus.of(statusElement);
        // The debug line prints toString, id@type, so id 42 with type t shows as 42@t.
        RestUtils.log().debug("Added Job --> " + job);
        return job;
    }

    /**
     * A null element yields an empty list. Otherwise each reason element's full text content
     * becomes one Reason, in document order.
     */
    private static List<Reason> createReasons(Element reasonsElement) {
        final ArrayList<Reason> list = new ArrayList<>();
        if (reasonsElement != null) {
            val reasons = reasonsElement.getElementsByTagName("grid:reason");
            for (int i = 0; i < reasons.getLength(); i++) {
                list.add(new Reason(reasons.item(i).getTextContent()));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return id + "@" + type;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAccount() {
        return account;
    }

    public String getOwner() {
        return owner;
    }

    public String getQueue() {
        return queue;
    }

    public String getTotalCpuUsage() {
        return totalCpuUsage;
    }

    public String getMemoryUsage() {
        return memoryUsage;
    }

    public String getSwapUsage() {
        return swapUsage;
    }

    public String getExecutionHosts() {
        return executionHosts;
    }

    public String getSubmissionTime() {
        return submissionTime;
    }

    public String getExecutionTime() {
        return executionTime;
    }

    public String getExecutionDirectory() {
        return executionDirectory;
    }

    public String getNice() {
        return nice;
    }

    public List<Reason> getReasons() {
        return reasons;
    }

    public GridStatus getStatus() {
        return status;
    }

}
