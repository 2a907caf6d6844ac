package com.raldanor.rest.vdi;

import com.raldanor.common.utils.xml.XMLUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * How to connect to an interactive session, read from an {@code ia:connection} element:
 * its remote type, the URL a browser opens and the parameters of its connection file.
 */
@Getter
public class Connection {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("name")
    private String name;

    @JsonProperty("remote")
    private String remote;

    @JsonProperty("url")
    private String connectionURL;

    @JsonProperty("params")
    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * @param result the service output holding an {@code ia:connection}
     * @return the connection it describes
     */
    public static Connection of(final Node result) {
        // Only the first ia:connection under result is read.
        final Element element = XMLUtils.getFirstElementByTagName(result, "ia:connection");
        final Connection connection = new Connection();
        // Absent attributes read as empty strings, not null.
        connection.uri = element.getAttribute("uri");
        connection.name = element.getAttribute("name");
        connection.remote = element.getAttribute("remote");
        connection.connectionURL = element.getAttribute("url");
        // Params are found at any depth. A repeated name keeps the last text at its first
        // position, and a missing name becomes the empty key.
        final NodeList params = element.getElementsByTagName("ia:param");
        for (int i = 0; i < params.getLength(); i++) {
            final Element param = (Element) params.item(i);
            connection.params.put(param.getAttribute("name"), param.getTextContent());
        }
        return connection;
    }
}
