/*
 * Turns an ef:http-session-list DOM element into Session objects that Jackson serializes as JSON.
 * asList walks each ef:http-session element beneath the list, copies its id attribute and the text
 * of its user-name, login-name, creation-time and server children, and passes the session element
 * to LicenseToken.asList for its tokens.
 */
package com.raldanor.rest.monitor;

import com.raldanor.common.utils.xml.XMLUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A logged-in user session, read from an {@code ef:http-session}.
 */
@Getter
public class Session {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("login")
    private String login;

    @JsonProperty("creation-time")
    private String creationTime;

    @JsonProperty("server")
    private String server;

    @JsonProperty("license-tokens")
    private List<LicenseToken> licenseTokens;

    /**
     * @param sessionList the {@code ef:http-session-list} element
     * @return its sessions
     */
    public static List<Session> asList(final Element sessionList) {
        final List<Session> sessions = new ArrayList<>();
        // getElementsByTagName matches by qualified name at any depth in document order, so a list
        // with no ef:http-session gives an empty result.
        final NodeList sessionNodeList = sessionList.getElementsByTagName("ef:http-session");
        for (int i = 0; i < sessionNodeList.getLength(); i++) {
            final Element sessionElement = (Element) sessionNodeList.item(i);
            final Session session = new Session();
            // Per DOM getAttribute, a missing id attribute gives an empty string, not null.
            session.id = sessionElement.getAttribute("id");
            session.name = XMLUtils.asText(sessionElement.getElementsByTagName("ef:user-name"));
            session.login = XMLUtils.asText(sessionElement.getElementsByTagName("ef:login-name"));
            session.creationTime = XMLUtils.asText(sessionElement.getElementsByTagName("ef:creation-time"));
            session.server = XMLUtils.asText(sessionElement.getElementsByTagName("ef:server"));
            // Passing this session's element, not the whole list, scopes the token lookup to this
            // session.
            session.licenseTokens = LicenseToken.asList(sessionElement);
            sessions.add(session);
        }
        return sessions;
    }
}
