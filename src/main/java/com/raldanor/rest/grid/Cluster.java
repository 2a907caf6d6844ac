/*
 * Builds Cluster objects either from an XML result node or from JSON, where the "manager" property
 * fills the type field. asList finds the first grid:cluster-list element and turns each
 * grid:cluster element below it into a Cluster whose name and type are copied from its attributes.
 */
package com.raldanor.rest.grid;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Cluster {

    /**
     * @param result the node holding the grid cluster list
     * @return a {@link List} of {@link Cluster}
     */
    public static List<Cluster> asList(@NonNull Node result) {
        List<Cluster> list = new ArrayList<Cluster>();
        // Only the first matching list element is used; if there is none, the method returns an
        // empty list rather than null.
        Element elem = XMLUtils.getFirstElementByTagName(result,
                "grid:cluster-list");
        if (elem != null) {
            // getElementsByTagName matches descendants at any depth in document order, so nested
            // grid:cluster elements are also picked up.
            NodeList nodes = elem.getElementsByTagName("grid:cluster");
            for (int i = 0; i < nodes.getLength(); i++) {
                elem = (Element) nodes.item(i);
                Cluster cluster = new Cluster();
                // Per DOM, a missing attribute gives an empty string, not null.
                cluster.type = elem.getAttribute("type");
                cluster.name = elem.getAttribute("name");
                list.add(cluster);
                RestUtils.log().debug("Added Cluster --> " + cluster);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // For example, name "a" and type "b" give "a:b", the form written to the debug log in
        // asList.
        return name + ":" + type;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The JSON key is manager, not type, even though it fills the type field.
     */
    @JsonProperty("manager")
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * cluster name.
     */
    @JsonProperty("name")
    private String name;

    /**
     * cluster type.
     */
    @JsonProperty("manager")
    private String type;
}
