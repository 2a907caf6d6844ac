/*
 * Parses queue entries from a grid XML response into Queue objects with job counts, which Jackson
 * writes under the annotated names. asList does all the work inline. For each queue element under
 * the first queue-list, it reads the name and type attributes and the status text, and parses four
 * counts to int through RestUtils.
 */
package com.raldanor.rest.grid;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.val;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Queue {

    @JsonProperty("name")
    private String name;
    @JsonProperty("manager")
    private String type;
    /**
     * A plain string taken from the status element's text, unlike Host and Job, which keep a full
     * GridStatus.
     */
    @JsonProperty("status")
    private String status;
    @JsonProperty("totalJobs")
    private int totalJobs;
    @JsonProperty("runningJobs")
    private int runningJobs;
    @JsonProperty("pendingJobs")
    private int pendingJobs;
    @JsonProperty("suspendedJobs")
    private int suspendedJobs;

    public static List<Queue> asList(@NonNull Node result) {
        final List<Queue> list = new ArrayList<>();
        val queueList = XMLUtils.getFirstElementByTagName(result, "grid:queue-list");
        if (queueList != null) {
            val queues = queueList.getElementsByTagName("grid:queue");
            for (int i = 0; i < queues.getLength(); i++) {
                final Element queueElement = (Element) queues.item(i);
                val queue = new Queue();
                queue.name = queueElement.getAttribute("name");
                queue.type = queueElement.getAttribute("type");
                queue.status = XMLUtils.asText(queueElement.getElementsByTagName("grid:status"));
                // totalJobs comes from its own jobs element, separate from the running, pending
                // and suspended counts; the code does not check that they add up.
                queue.totalJobs = RestUtils.textAsInt(queueElement.getElementsByTagName("grid:jobs"));
                queue.runningJobs = RestUtils.textAsInt(queueElement.getElementsByTagName("grid:job-running"));
                queue.pendingJobs = RestUtils.textAsInt(queueElement.getElementsByTagName("grid:job-pending"));
                queue.suspendedJobs = RestUtils.textAsInt(queueElement.getElementsByTagName("grid:job-suspended"));
                list.add(queue);
                RestUtils.log().debug("Added Queue --> " + queue);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public int getTotalJobs() {
        return totalJobs;
    }

    public int getRunningJobs() {
        return runningJobs;
    }

    public int getPendingJobs() {
        return pendingJobs;
    }

    public int getSuspendedJobs() {
        return suspendedJobs;
    }

}
