/*
 * Takes a snapshot of one HTTP session for license reporting. The constructor copies the session's
 * user, owner type and creation time plus the local server address, and derives a stable id from
 * the session id. Token counts per license id are added through setTokens. toNode renders them,
 * together with the other fields, as an "ef:http-session" XML element.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.utils.ServerUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String EF_HTTP_SESSION = "ef:http-session";

    private final String        id;

    private final String        username;

    private final String        loginName;

    private final String        type;

    /**
     * True only when the owner type equals "user"; a null type gives false.
     */
    private final boolean       userType;

    private final long          creationTime;

    private final String        server;

    /**
     * License id to token count; setTokens for an id already present overwrites its count.
     */
    private final Map<String, Integer>  licenseTokens   = new HashMap<>();

    SessionDetails(final HttpSession session)
    {
        // A name-based UUID of the session id, so the same session id always yields the same id
        // without exposing the raw session id.
        this.id             = generateIdFrom(session);
        this.username       = ServerUtils.getUser(session).getUsername();
        this.loginName      = ServerUtils.getUser(session).getLoginName();
        this.type           = LicenseUtil.getOwnerType(session);
        this.userType       = "user".equals(type);
        this.creationTime   = session.getCreationTime();
        this.server         = Utils.getLocalServerAddress();
    }

    protected void setTokens(final String licenseId, final int nrTokens)
    {
        this.licenseTokens.put(licenseId, nrTokens);
    }

    protected boolean hasTokens(final String licenseId)
    {
        // A count of zero or less reads as no tokens, so after setTokens("x", 0) this returns
        // false for "x".
        return this.licenseTokens.containsKey(licenseId) && this.licenseTokens.get(licenseId) > 0;
    }

    public Date getCreationTime()
    {
        // A new Date is built on each call from the stored millis, so callers cannot change the
        // stored time.
        return new Date(creationTime);
    }

    public Element toNode()
    throws DOMException
    {
        final DocParser docParser = Utils.locate(DocParser.class);
        final Document doc = docParser.newDocument();
        // Builds the element in a fresh document and makes it that document's root.
        final Element element = toNode(doc);
        doc.appendChild(element);
        return element;
    }

    public Element toNode(Document doc)
    throws DOMException
    {
        // Every element uses the same namespace URI with the "ef" prefix.
        final Element sessionElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_HTTP_SESSION);
        sessionElement.setAttribute("id", this.getId());

        final Element usernameElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:user-name");
        usernameElement.setTextContent(this.getUsername());
        sessionElement.appendChild(usernameElement);

        final Element loginElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:login-name");
        loginElement.setTextContent(this.getLoginName());
        sessionElement.appendChild(loginElement);

        final Element creationElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:creation-time");
        creationElement.setTextContent(DateFormatter.formatDateAsRFC3339(this.getCreationTime()));
        sessionElement.appendChild(creationElement);

        final Element serverElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:server");
        serverElement.setTextContent(this.getServer());
        sessionElement.appendChild(serverElement);

        final Element licenseTokensList = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-tokens-list");
        // Adds one child per license entry, in HashMap iteration order, which is unspecified.
        this.getLicenseTokens().forEach((key,value) -> {
            final Element licenseTokens = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-tokens");
            licenseTokens.setAttribute("licenseId", key);
            licenseTokens.setAttribute("tokens", value.toString());
            licenseTokensList.appendChild(licenseTokens);
        });
        sessionElement.appendChild(licenseTokensList);

        return sessionElement;
    }

    static String generateIdFrom(final String sessionId)
    {
        // getBytes uses the platform default charset, and nameUUIDFromBytes gives a type 3
        // (MD5-based) UUID.
        return UUID.nameUUIDFromBytes(sessionId.getBytes()).toString();
    }

    static String generateIdFrom(final HttpSession session)
    {
        return generateIdFrom(session.getId());
    }

    @Override
    public String toString()
    {
        return String.format("SessionDetails [id (%s), type (%s), username (%s), login-name (%s), server (%s)"
                             +", licenseTokens (%s)]",
                             getId(), getType(), getUsername(), getLoginName(), getServer(), getLicenseTokens());
    }

    public String getId()
    {
        return id;
    }

    public String getUsername()
    {
        return username;
    }

    public String getLoginName()
    {
        return loginName;
    }

    public String getType()
    {
        return type;
    }

    public boolean isUserType()
    {
        return userType;
    }

    public String getServer()
    {
        return server;
    }

    public Map<String, Integer> getLicenseTokens()
    {
        // Returns the live map, so changes made through it alter this object.
        return licenseTokens;
    }
}
