/*
 * Applies ef:metadata tags to the spoolers named by their key attribute, then strips the tags from
 * the document. Each tag's action selects add or clear, matched without regard to case. A tag
 * targets either the single metadata named by its attribute attribute or each ef:option
 * descendant, named by its id. Write authorization on the spooler is checked first, and the
 * repository is updated only when at least one entry was set or removed. Tags without an action
 * stay in the document; all other tags are removed whether they succeed, fail or are refused.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetadataCommand extends AbstractCommand
{
    // Tag
    static final String TAG_EF_METADATA = "ef:metadata";

    // Attributes
    private static final String ATTRIBUTE_ACTION = "action";
    private static final String ATTRIBUTE_ATTRIBUTE = "attribute";
    private static final String ATTRIBUTE_KEY = "key";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_VISIBILITY = "restrict-visibility-to";

    // Actions
    private static final String ACTION_ADD = "add";
    private static final String ACTION_CLEAR = "clear";

    @Override
    public Document execute(Document document, Map<String, Object> environment)
    {
        // Get user
        User user = getUser(environment);
        // With no user nothing changes and every ef:metadata tag stays in the document.
        if(user == null)
        {
            getLog().warn("User is null!");
            return document;
        }

        getLog().debug("User (" + user.getUsername() + ")");

        SpoolerRepository spoolerRepository = (SpoolerRepository)environment.get("repository");

        for(Element metadataElement : getTags(document, getHandledTagName()))
        {
            String spoolerKey = metadataElement.getAttribute(ATTRIBUTE_KEY);
            String metadataId = metadataElement.getAttribute(ATTRIBUTE_ATTRIBUTE);

            // Get action (add, clear)
            String action = metadataElement.getAttribute(ATTRIBUTE_ACTION);
            // This is the only case in which the tag is kept, because continue jumps past the
            // removal at the end of the loop.
            if(Utils.isVoid(action))
            {
                getLog().debug("Ignoring <ef:metadata> tag since it has not action attribute");
                continue;
            }

            // A missing key and a key with no matching spooler are both logged, and the tag is
            // removed without touching any spooler.
            if(Utils.isVoid(spoolerKey))
            {
                getLog().warn("Metadata (" + metadataId + ") - No key specified");
                XMLUtils.removeNode(metadataElement);
                continue;
            }

            Spooler spooler = spoolerRepository.getSpooler(spoolerKey);
            if(spooler == null)
            {
                getLog().warn("Metadata (" + metadataId + ") - No spooler found for @key (" + spoolerKey + ")");
                XMLUtils.removeNode(metadataElement);
                continue;
            }

            try
            {
                getLog().debug("Found spooler (" + spooler + ") for key (" + spoolerKey + ")");
                // The check runs before any change, so a refused user leaves the spooler as it
                // was; the exception is only logged and the tag is still removed below.
                AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, spooler);
                // The update is skipped when nothing changed, for example with an unknown action
                // or when every option lacks an id.
                if(handleMetadataCommand(metadataElement, spooler, action))
                {
                    spoolerRepository.update(spooler);
                }
            }
            catch(UnauthorizedOperationException e)
            {
                getLog().warn("user (" + user.getUsername() + ") is not authorized to set metadata for spooler (" + spoolerKey + "), metadata cannot be set");
            }

            XMLUtils.removeNode(metadataElement);
        }


        return document;
    }

    private static String getHandledTagName()
    {
        return TAG_EF_METADATA;
    }

    /**
     * @return <code>true</code> if the spooler is modified by this command
     *        otherwise <code>false</code>.
     */
    private boolean handleMetadataCommand(Element metadata, Spooler spooler, String action)
    {
        boolean handled = false;
        String metadataName = metadata.getAttribute(ATTRIBUTE_ATTRIBUTE);
        // A non-empty attribute attribute wins, and any ef:option children are then ignored.
        if(Utils.isVoid(metadataName))
        {
            // many metadata
            handled = handleOptions(metadata, spooler, action);
        }
        else
        {
            // single metadata
            handled = handleSingleMetadata(metadata, spooler, metadataName, action);
        }
        return handled;
    }

    private boolean handleOptions(Element metadata, Spooler spooler, String action)
    {
        boolean handled = false;

        // get a list of ef:option elements
        NodeList optionsList = metadata.getElementsByTagName("ef:option");
        // getElementsByTagName finds ef:option elements at any depth below the tag, not only
        // direct children.
        for(int i = 0; i < optionsList.getLength(); i++)
        {
            Element option = (Element)optionsList.item(i);
            // get the name of metadata, which is the value of @id attribute
            String name = option.getAttribute(ATTRIBUTE_ID);
            // |= does not short-circuit, so every option is applied even after one succeeds.
            // Options [no id, id="color"] give false | true = true.
            handled |= handleSingleMetadata(option, spooler, name, action);
        }

        return handled;
    }

    private boolean handleSingleMetadata(Element metadata, Spooler spooler, String name, String action)
    {
        boolean handled = false;

        // An element without a name is skipped and counts as not handled.
        if(Utils.isVoid(name))
        {
            getLog().debug("Empty name");
            return handled;
        }

        // Matching ignores case, so "ADD" or "Clear" also work; any other action logs a warning,
        // once per option when options are used. For add, the value is the element's whole text
        // content, nested text included, and restrict-visibility-to is "" when absent.
        if(ACTION_ADD.equalsIgnoreCase(action))
        {
            // get the metadata element content
            String value = metadata.getTextContent();
            // check if the metadata visibility is restricted
            String restrictVisibilityTo = metadata.getAttribute(ATTRIBUTE_VISIBILITY);
            // set the metadata inside the spooler
            spooler.setMetadata(new Spooler.Metadata(name, value, restrictVisibilityTo));
            getLog().debug("Setting metadata (" + name + ") value (" + value + ") to spooler (" + spooler.getURI() + ")");
            handled = true;
        }
        else if(ACTION_CLEAR.equalsIgnoreCase(action))
        {
            // just remove from metadata element from spooler
            spooler.removeMetadata(name);
            getLog().debug("Removing metadata (" + name + ") from spooler (" + spooler.getURI() + ")");
            handled = true;
        }
        else
        {
            // handled = false
            getLog().warn("ef:metadata action (" + action + ") is unknown!");
        }

        return handled;
    }

    @Override
    public boolean requireClientSession()
    {
        return false;
    }
}
