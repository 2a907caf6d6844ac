/*
 * Turns a grid XML response into Host objects for Jackson serialization. asList and of both find
 * the first host-list element and pass host elements to create. create reads attributes, integer
 * counts through RestUtils, nested resource elements and a GridStatus. asList yields every host,
 * while of yields only the first. Fields are filled only by these factories and have no setters.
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
import org.w3c.dom.NodeList;

public class Host {

    @JsonProperty("name")
    private String name;
    /**
     * Filled from the element's type attribute but written to JSON as manager, the same mapping
     * Job and Queue use.
     */
    @JsonProperty("manager")
    private String type;
    @JsonProperty("architecture")
    private String architecture;
    @JsonProperty("family")
    private String family;
    @JsonProperty("cpus")
    private int cpus;
    @JsonProperty("slots")
    private int slots;
    @JsonProperty("runningJobs")
    private int runningJobs;
    @JsonProperty("resources")
    private List<GridResource> gridResources;
    @JsonProperty("status")
    private GridStatus status;

    /**
     * Returns an empty list when no host-list is found. getElementsByTagName searches all
     * descendants, so host elements at any depth under the list are included, in document order.
     */
    public static List<Host> asList(Node result) {
        val list = new ArrayList<Host>();
        val hostList = XMLUtils.getFirstElementByTagName(result, "grid:host-list");
        if (hostList != null) {
            val hosts = hostList.getElementsByTagName("grid:host");
            for (int i = 0; i < hosts.getLength(); i++) {
                list.add(Host.create((Element) hosts.item(i)));
            }
        }
        return list;
    }

    /**
     * Takes only the first host element, in document order, under the first host-list.
     */
    public static Host of(Node result) {
        val hostList = XMLUtils.getFirstElementByTagName(result, "grid:host-list");
        return Host.create((Element) hostList.getElementsByTagName("grid:host").item(0));
    }

    /**
     * Fields are set in declaration order. family comes from arch-family, cpus from the ncpus
     * attribute, slots from the job-slots text, and runningJobs from the running-jobs attribute of
     * the first usage element.
     */
    private static Host create(Element hostElement) {
        final Host host = new Host();
        host.name = hostElement.getAttribute("name");
        host.type = hostElement.getAttribute("type");
        host.architecture = hostElement.getAttribute("arch");
        host.family = hostElement.getAttribute("arch-family");
        host.cpus = RestUtils.attributeAsInt(hostElement, "ncpus");
        host.slots = RestUtils.textAsInt(hostElement.getElementsByTagName("grid:job-slots"));
        val usageElement = XMLUtils.getFirstElementByTagName(hostElement, "grid:usage");
        host.runningJobs = RestUtils.attributeAsInt(usageElement, "running-jobs");
        // Each resource element anywhere under this host becomes one GridResource.
        host.gridResources = Host.createResources(hostElement.getElementsByTagName("grid:resource"));
        val statusElement = XMLUtils.getFirstElementByTagName(hostElement, "grid:status");
        host.status = GridStatus.of(statusElement);
        // The log text uses toString, so a host with name n1 and type t shows as n1:t.
        RestUtils.log().debug("Created Host --> " + host);
        return host;
    }

    private static List<GridResource> createResources(NodeList resourcesList) {
        final ArrayList<GridResource> list = new ArrayList<GridResource>();
        for (int i = 0; i < resourcesList.getLength(); i++) {
            list.add(new GridResource((Element) resourcesList.item(i)));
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

    public String getArchitecture() {
        return architecture;
    }

    public String getFamily() {
        return family;
    }

    public int getCpus() {
        return cpus;
    }

    public int getSlots() {
        return slots;
    }

    public int getRunningJobs() {
        return runningJobs;
    }

    public List<GridResource> getGridResources() {
        return gridResources;
    }

    public GridStatus getStatus() {
        return status;
    }

}
