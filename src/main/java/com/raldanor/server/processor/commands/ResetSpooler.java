/*
 * Applies each ef:reset-spooler tag to the spooler named by its uri attribute, changing the name
 * and the expiration or TTL as the tag's children and attributes ask. Each tag passes a
 * write-authorization check before resetSpooler runs the setters and saves the spooler in the
 * repository when either reports a change. A tag is removed from the document only after a
 * successful reset. Tags with no uri, an unknown spooler or a refused write stay in the document
 * and produce only a warning, and a null user leaves the whole document untouched.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ResetSpooler extends AbstractCommand {

    private static final String EF_RESET_SPOOLER 		= "ef:reset-spooler";
    private static final String EF_RESET_SPOOLER_NAME 			= "ef:name";
    private static final String EF_RESET_SPOOLER_EXPIRATION_TIME	="ef:expiration-time";
    private static final String TTL_ATTR                        = "ttl";

    @Override
    public Document execute(Document inputDocument, Map<String, Object> environment) {
        User user = getUser(environment);

        if (user != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("found user (" + user.getUsername() + ")");
            }
            // The repository is fetched once and shared by every reset tag in the document.
            SpoolerRepository repository = (SpoolerRepository)environment.get("repository");


            Iterable<Element> resetSpoolerElements = getTags(inputDocument, EF_RESET_SPOOLER);

            for (Element resetSpoolerElement : resetSpoolerElements) {
                String uri = resetSpoolerElement.getAttribute("uri");
                if (getLog().isDebugEnabled()) {
                    getLog().debug(" found uri (" + uri + ")");
                }
                if (!Utils.isVoid(uri)) {
                    Spooler spooler =  repository.getSpooler(uri);
                    if (spooler != null) {
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("found spooler(" + spooler +  ") for uri (" + uri + ")");
                        }
                        try {
                            // Throws before any change is made, so an unauthorized user never
                            // reaches resetSpooler and the tag stays in the document.
                            checkWriteAuthorizationOnSpooler(user, spooler);

                            if (getLog().isDebugEnabled()) {
                                getLog().debug("resetting spooler");
                            }
                            boolean status = resetSpooler(spooler, repository, resetSpoolerElement);

                            // A false status means the reset threw, so the tag is kept and the
                            // error has already been logged.
                            if (status) {
                                Node parent = resetSpoolerElement.getParentNode();
                                if (parent != null) {
                                    parent.removeChild(resetSpoolerElement);
                                }
                            }

                        } catch (UnauthorizedOperationException e) {
                            getLog().warn("user (" + user.getUsername() + ") is not" +
                                    " authorized to reset spooler (" + uri + "), spooler cannot be reset");
                        }

                    } else {
                        if (getLog().isWarnEnabled()) {
                            getLog().warn("no spooler found for uri (" + uri + ")");
                        }
                    }
                } else {
                    if (getLog().isWarnEnabled()) {
                        getLog().warn("no URI specified");
                    }
                }
            }
        } else {
            if (getLog().isWarnEnabled()) {
                getLog().warn("user is NULL!");
            }

        }
        return inputDocument;
    }

    /**
     * Package-private and non-static, so a subclass in the same package can replace the check with
     * its own.
     */
    void checkWriteAuthorizationOnSpooler(User user, Spooler spooler) throws UnauthorizedOperationException {
        AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, spooler);
    }

    private boolean resetSpooler(Spooler spooler, SpoolerRepository repository,
                               Element resetSpoolerElement) {

        try {
            // Both setters are called into local variables before the test, so setExpirationTime
            // runs even when setName reports a change.
            boolean modifiedName = setName(spooler, resetSpoolerElement);
            boolean modifiedExpirationTime = setExpirationTime(spooler, resetSpoolerElement);
            if(modifiedName || modifiedExpirationTime) {
                // The repository is only written when at least one setter changed the spooler.
                repository.update(spooler);
            }
            // Returns true even when nothing changed, so a tag with no name and no expiration is
            // still removed by execute.
            return true;
        } catch (Exception e) {
            getLog().error("Resetting spooler ", e);
            return false;
        }
    }

    private boolean setExpirationTime(Spooler spooler, Element resetSpoolerElement) throws ParseException {
        boolean modified = false;
        Element expirationTimeElement = XMLUtils.getFirstChildElementByTagName(resetSpoolerElement, EF_RESET_SPOOLER_EXPIRATION_TIME);
        // The child element takes precedence over the ttl attribute: a tag holding an empty
        // ef:expiration-time element and ttl="..." applies neither, because the attribute branch
        // is never reached.
        if (expirationTimeElement != null) {
            String expirationTimeString =  expirationTimeElement.getTextContent();
            if ( !Utils.isVoid(expirationTimeString) ) {
                if ("forever".equals(expirationTimeString)) {
                    // The literal text "forever" is not parsed as a date but becomes the largest
                    // possible TTL.
                    spooler.extendOrReplaceTTL(Long.MAX_VALUE);
                } else {
                    // Any other text must be an RFC 3339 date, converted to epoch milliseconds
                    // through Date.getTime.
                    spooler.setExpirationTime(DateFormatter.parseDateAsRFC3339(expirationTimeString).getTime());
                }
                modified = true;
                getLog().debug("updating spooler expiration-time (" + expirationTimeString
                        + "), new spooler life-time (" + spooler.lifeTime() + ")");
            }

        } else if (resetSpoolerElement.hasAttribute(TTL_ATTR)) {
            String ttlString =  resetSpoolerElement.getAttribute(TTL_ATTR);
            // The attribute text is turned into a time by TTL.getTime and passed to the same
            // extendOrReplaceTTL used for "forever".
            spooler.extendOrReplaceTTL(TTL.getTime(ttlString));
            modified = true;
            getLog().debug("updating spooler ttl (" + ttlString
                    + "), new spooler life-time (" + spooler.lifeTime() + ")");
        }
        return modified;
    }


    private boolean setName(Spooler spooler, Element resetSpoolerElement) {
        boolean modified = false;
        Element nameElement = XMLUtils.getFirstChildElementByTagName(resetSpoolerElement, EF_RESET_SPOOLER_NAME);
        if (nameElement != null) {
            String name = nameElement.getTextContent();
            // Empty name text leaves the spooler name unchanged and reports no modification.
            if (!Utils.isVoid(name)) {
                spooler.setName(name);
                modified = true;
                getLog().debug("changing spooler name to (" + name + ")");
            }
        }
        return modified;
    }

    @Override
    public boolean requireClientSession() {
        return false;
    }

}
