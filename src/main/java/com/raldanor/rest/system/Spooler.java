/*
 * Reads each ef:spooler under an ef:list-spoolers element into a Spooler for JSON output. For each
 * one it takes the uri attribute, the text of its name, owner and three time children, the item
 * count as an int, and every ef:metadata child as an entry in a map from its attribute to its
 * text.
 */
package com.raldanor.rest.system;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A spooler of the user, read from an {@code ef:spooler} of an expanded {@code ef:list-spoolers}.
 */
@Getter
public class Spooler {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("name")
    private String name;

    @JsonProperty("owner")
    private String owner;

    @JsonProperty("creationTime")
    private String creationTime;

    @JsonProperty("lastModifiedTime")
    private String lastModifiedTime;

    @JsonProperty("expirationTime")
    private String expirationTime;

    /**
     * Converted from the ef:items text by RestUtils.textAsInt; the time fields, by contrast, keep
     * the text exactly as found, with no date parsing.
     */
    @JsonProperty("items")
    private int items;

    /**
     * LinkedHashMap keeps metadata entries in document order for the JSON output.
     */
    @JsonProperty("metadata")
    private final Map<String, String> metadata = new LinkedHashMap<>();

    /**
     * @param listSpoolers the {@code ef:list-spoolers} element, may be null
     * @return its spoolers
     */
    public static List<Spooler> asList(final Element listSpoolers) {
        final List<Spooler> list = new ArrayList<>();
        // A null list element gives an empty list instead of a NullPointerException.
        if (listSpoolers != null) {
            // Matches ef:spooler elements at any depth below the list, in document order.
            final NodeList spoolers = listSpoolers.getElementsByTagName("ef:spooler");
            for (int i = 0; i < spoolers.getLength(); i++) {
                final Element element = (Element) spoolers.item(i);
                final Spooler spooler = new Spooler();
                spooler.uri = element.getAttribute("uri");
                spooler.name = XMLUtils.asText(element.getElementsByTagName("ef:name"));
                spooler.owner = XMLUtils.asText(element.getElementsByTagName("ef:owner"));
                spooler.creationTime = XMLUtils.asText(element.getElementsByTagName("ef:creation-time"));
                spooler.lastModifiedTime = XMLUtils.asText(element.getElementsByTagName("ef:last-modified-time"));
                spooler.expirationTime = XMLUtils.asText(element.getElementsByTagName("ef:expiration-time"));
                spooler.items = RestUtils.textAsInt(element.getElementsByTagName("ef:items"));
                final NodeList metadata = element.getElementsByTagName("ef:metadata");
                for (int j = 0; j < metadata.getLength(); j++) {
                    final Element metadataElement = (Element) metadata.item(j);
                    // Keyed by the attribute value: when two ef:metadata elements share an
                    // attribute, the later one overwrites the earlier, so the last one wins.
                    // getTextContent also includes the text of any nested elements.
                    spooler.metadata.put(metadataElement.getAttribute("attribute"), metadataElement.getTextContent());
                }
                list.add(spooler);
            }
        }
        return list;
    }
}
