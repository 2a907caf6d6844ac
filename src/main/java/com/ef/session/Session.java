package com.ef.session;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * An XML-based session object that can be encoded in a service output to be
 * reused into another service's normal or advanced mode.
 * <p>
 * Session objects use the same format: {@code
 * <ef:session persistent="true/false">
 *     <ef:option id="ID1">value</ef:option>
 *     <ef:option id="ID2">value</ef:option>
 * </ef:session>
 * }
 */
public final class Session {

    private final Document document;

    private final Map<String, Node> items;

    private boolean isPersistent;

    /**
     * Instantiates a new session
     */
    public Session() {
        this(Utils.locate(DocParser.class));
    }

    /**
     * Instantiates a new session
     *
     * @param parser the document parser
     */
    public Session(final DocParser parser) {
        this.document = parser.newDocument();
        this.items = new HashMap<>();
        this.isPersistent = false;
    }

    /**
     * Adds a string item to the session
     *
     * @param name  the item name
     * @param value the item string value
     */
    public void addItem(final String name, final String value) {
        // The text node belongs to this session's document. Adding a name that already exists
        // replaces the earlier value.
        this.items.put(name, this.document.createTextNode(value));
    }

    /**
     * Adds an item to the session
     *
     * @param name  the item name
     * @param value the item value to add
     */
    public void addItem(final String name, final Node value) {
        // Deep-cloned before adoption, so the caller's node and its document are left untouched.
        this.items.put(name, this.document.adoptNode(value.cloneNode(true)));
    }

    /**
     * Removes an item from the session
     *
     * @param name the item name
     */
    public void removeItem(final String name) {
        // The name is kept with an empty text value, so toNode still emits an option with that id
        // and no content.
        this.addItem(name, "");
    }

    /**
     * Removes items from the session
     *
     * @param names the items names
     */
    public void removeItems(final String... names) {
        this.removeItems(this.setOf(names));
    }

    private Set<String> setOf(final String... names) {
        // Duplicate names collapse into one entry.
        return new HashSet<>(Arrays.asList(names));
    }

    /**
     * Removes items from the session
     *
     * @param names the items names
     */
    public void removeItems(final Set<String> names) {
        for (final String name : names) {
            this.removeItem(name);
        }
    }

    /**
     * Sets the session persistency
     *
     * @param isPersistent marks the session as persistent
     */
    public void setPersistent(final boolean isPersistent) {
        this.isPersistent = isPersistent;
    }

    @Override
    public String toString() {
        try {
            return XMLUtils.nodeToString(this.toNode());
        } catch (final TransformerException te) {
            this.getLog().error("Transforming node to string", te);
        } catch (final IOException ioe) {
            this.getLog().error("Transforming node to string", ioe);
        }

        // Transformation failures are logged and turned into an empty string.
        return "";
    }

    public Node toNode() {
        final Element session = this.document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:session");
        session.setAttribute("persistent", String.valueOf(this.isPersistent));

        // A document holds one root element, so the root from an earlier toNode call is removed.
        // Each call rebuilds the whole session from the items.
        final Element previous = this.document.getDocumentElement();
        if (previous != null) {
            this.document.removeChild(previous);
        }
        this.document.appendChild(session);

        // HashMap iteration order is unspecified, so option order in the output is too.
        for (final Map.Entry<String, Node> entry : this.items.entrySet()) {
            final Element option = this.document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:option");
            option.setAttribute("id", entry.getKey());
            // Stored items are cloned again, so they stay detached and can be reused by later
            // calls.
            option.appendChild(entry.getValue().cloneNode(true));
            session.appendChild(option);
        }

        return session;
    }

    private Log getLog() {
        // The logger is looked up on each call and is only needed when toString fails.
        return LogFactory.getLog(this.getClass());
    }
}
