/*
 * Turns each ef:session tag into session variables on the current user and, when the tag has
 * persistent="true", into saved user preferences as well. execute evaluates and then removes every
 * session tag, and finally calls update on the user's preferences once for the whole document.
 * Each element child is treated as an option keyed by its id attribute: plain text becomes a
 * string value, empty text removes the variable, and nested markup is kept as a node-list value.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.UserPreferencesManager;
import com.raldanor.server.processor.AbstractCommand;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command storing the <i>(ef:option)</i> children of each <i>(ef:session)</i> tag as session
 * variables of the current user, optionally persisting them in the user preferences. <br>
 * Usage of a such a tag : <br> 
 * <code><br>
 *   &lt;ef:session&gt;<br>
 *     &lt;ef:option id = "tag_id_1">tag_value_1&lt;/ef:option&gt;<br>
 *     ...<br>
 *     &lt;ef:option id = "tag_id_n">tag_value_n&lt;/ef:option&gt;<br>
 *   &lt;/ef:session&gt;<br> 
 * </code>
 */
public class SetSession extends AbstractCommand {

    private static final String EF_SESSION = "ef:session";
    private static final String EF_OPTION = "ef:option";
    private static final String ID = "id";
    /**
     * Located once in the constructor and shared by every call to execute on this instance.
     */
    private final UserPreferencesManager prefManager;
    
    public SetSession() {
        this.prefManager = Utils.locate(UserPreferencesManager.class);
    }
    
    
    @Override
    public Document execute(Document inputDocument, Map<String, Object> environment) {
        User user = getUser(environment);
        if (user != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("found user (" + user.getUsername() + ")");
            }

            Iterable<Element> sessionElements = getTags(inputDocument, EF_SESSION);

            for (Element sessionElement : sessionElements) {
                evaluate(sessionElement, user);
                // Each session tag is removed after it has been evaluated, so none appears in the
                // returned document.
                XMLUtils.removeNode(sessionElement);
            }
            
            // Runs even when the document holds no session tags, once per execute call with a
            // user.
            prefManager.getPreferences(user).update();
        } else {
            if (getLog().isWarnEnabled()) {
                getLog().warn("user is NULL");
            }
        }
        return inputDocument;
    }

    @Override
    public boolean requireClientSession() {
        return true;
    }

    private void evaluate(Element sessionElement, User user) {

        // A missing persistent attribute falls back to false, so values stay in the session only.
        boolean isPersistent = XMLUtils.getAttributeAsBoolean(sessionElement, "persistent", false, getLog());
        
        NodeList options = sessionElement.getChildNodes();
        int length = options.getLength();

        for (int i = 0; i < length; i++) {
            Node child = options.item(i);
            // Only element children are passed on, so whitespace text and comments between options
            // are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                addSessionValue((Element)child, user, isPersistent);
            }
        }
    }

    private void addSessionValue(Element option, User user, boolean isPersistent) {
        // A tag other than ef:option only produces a warning and is still processed as an option.
        if (!option.getTagName().equals(EF_OPTION) && getLog().isWarnEnabled()) {
            getLog().warn("Only tag (ef:option) can be used as child of (ef:session). Tag ("
                    + option.getTagName() + ") is not allowed.");
        }
        String name = option.getAttribute(ID);

        // A name that fails the property-name check, including an element with no id attribute,
        // discards the whole option.
        if (Utils.isValidPropertyName(name)) {
            NodeList optionChildNodes = option.getChildNodes();
            if (XMLUtils.isAllText(optionChildNodes)) {
                String value = XMLUtils.asText(optionChildNodes);
                // For example, an empty option with id "x" under persistent="true" removes "x"
                // from both the session and the preferences.
                if (Utils.isVoid(value)) { 
                    removeSessionSetting(user, name, isPersistent);
                } else {
                    addSessionSetting(user, name, new SessionValue(value), isPersistent);
                }
            } else {
                // Children that are not all text are stored as a node-list value instead of a
                // string.
                addSessionSetting(user, name, new SessionValue(optionChildNodes), isPersistent);
            }
        } else {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Invalid session variable (" + name + ") discarded");
            }
        }
    }


    private void addSessionSetting(User user, String name, SessionValue value, boolean isPersistent) {
        user.addSessionSetting(name, value); 
        if (isPersistent) {
            // Preferences hold only the string form of the value, even when the value was built
            // from child nodes.
            String valueToAdd = value.toString();
            prefManager.getPreferences(user).put(name, valueToAdd);
            if (getLog().isDebugEnabled()) {
                getLog().debug("Persistent session variable (" + name + ") has been added.");
            }
        }
            
        if (getLog().isDebugEnabled()) {
            getLog().debug("Session variable (" + name + ") has been added.");
        }
        
    }

    private void removeSessionSetting(User user, String name, boolean isPersistent) {
        user.removeSessionSetting(name);
        if (isPersistent) {
            prefManager.getPreferences(user).remove(name);
            if (getLog().isDebugEnabled()) {
                getLog().debug("Persistent session variable (" + name + ") has been removed");
            }
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("Session variable (" + name + ") has been removed");
        }

    }
}
