/*
 * Collects SessionDetails in insertion order while tracking the distinct usernames. toNode wraps
 * each session's element in one "ef:http-session-list" element.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionDetailsList implements Iterable<SessionDetails>
{
    private static final String EF_HTTP_SESSION_LIST = "ef:http-session-list";

    private final List<SessionDetails>      sessionDetails  = new ArrayList<>();

    private final Set<String>               users           = new HashSet<>();

    void add(SessionDetails e)
    {
        sessionDetails.add(e);
        // A set, so a user with several sessions appears once.
        users.add(e.getUsername());
    }

    public Set<String> loggedUsers()
    {
        // Returns the live set, not a copy.
        return users;
    }

    @Override
    public Iterator<SessionDetails> iterator()
    {
        return sessionDetails.iterator();
    }

    public Element toNode()
    throws DOMException
    {
        final DocParser docParser = Utils.locate(DocParser.class);
        final Document doc = docParser.newDocument();
        final Element element = toNode(doc);
        doc.appendChild(element);
        return element;
    }

    public Element toNode(Document doc)
    throws DOMException
    {
        final Element sessionListEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_HTTP_SESSION_LIST);
        for (final SessionDetails session : sessionDetails) {
            // Each child is built in the list's own document, which DOM requires for appendChild
            // to accept it.
            sessionListEl.appendChild(session.toNode(doc));
        }
        return sessionListEl;
    }

}
