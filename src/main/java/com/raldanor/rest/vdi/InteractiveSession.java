/*
 * Finds the first ia:session-list in a service output node and maps each ia:session beneath it to
 * an InteractiveSession. Its uri, name, owner, status, remote, host and creation-time attributes
 * are copied as plain strings for JSON output.
 */
package com.raldanor.rest.vdi;

import com.raldanor.common.utils.xml.XMLUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An interactive session, read from an {@code ia:session} element of the session list.
 */
@Getter
public class InteractiveSession {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("name")
    private String name;

    @JsonProperty("owner")
    private String owner;

    @JsonProperty("status")
    private String status;

    @JsonProperty("remote")
    private String remote;

    @JsonProperty("host")
    private String host;

    @JsonProperty("creationTime")
    private String creationTime;

    /**
     * @param result the service output holding an {@code ia:session-list}
     * @return its sessions
     */
    public static List<InteractiveSession> asList(@NonNull Node result) {
        // Lombok's @NonNull makes a null result throw NullPointerException before this line runs.
        final List<InteractiveSession> list = new ArrayList<>();
        final Element sessionList = XMLUtils.getFirstElementByTagName(result, "ia:session-list");
        // When the output has no ia:session-list, the lookup gives null and the result is an empty
        // list rather than an error.
        if (sessionList != null) {
            // Also finds ia:session elements nested deeper than direct children, in document
            // order.
            final NodeList sessions = sessionList.getElementsByTagName("ia:session");
            for (int i = 0; i < sessions.getLength(); i++) {
                final Element element = (Element) sessions.item(i);
                final InteractiveSession session = new InteractiveSession();
                // Per DOM getAttribute, each missing attribute below becomes an empty string, not
                // null.
                session.uri = element.getAttribute("uri");
                session.name = element.getAttribute("name");
                session.owner = element.getAttribute("owner");
                session.status = element.getAttribute("status");
                session.remote = element.getAttribute("remote");
                session.host = element.getAttribute("host");
                // The XML attribute is hyphenated, while the JSON name is creationTime.
                session.creationTime = element.getAttribute("creation-time");
                list.add(session);
            }
        }
        return list;
    }
}
