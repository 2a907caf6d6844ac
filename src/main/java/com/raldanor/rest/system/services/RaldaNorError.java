package com.raldanor.rest.system.services;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents an RaldaNor error response
 *
 *
 */
class RaldaNorError {

    /**
     * Keyword that marks an authentication error title.
     */
    private static final String AUTHENTICATION = "authentication";

    /**
     * Name of title tag of an error response from the efserver.
     */
    private static final String ERROR_TITLE = "ef:title";

    /**
     * Name of message tag of an error response from the efserver.
     */
    private static final String ERROR_MESSAGE = "ef:message";

    /**
     * The EF error title
     */
    private String title = "UNKNOWN ERROR";

    /**
     * The EF error message
     */
    private String message = "";

    /**
     * The EF error document
     */
    private final Document document;

    /**
     * Creates an RaldaNorError instance from the given DOM element
     *
     * @param errorTag
     */
    RaldaNorError(final Element errorTag) {
        // Title and message are read from the first matching sub-tags, or are empty if those are
        // absent. The owner document is kept so the full response stays reachable.
        this.title = this.extractsSubTagText(errorTag, ERROR_TITLE);
        this.message = this.extractsSubTagText(errorTag, ERROR_MESSAGE);
        this.document = errorTag.getOwnerDocument();
    }

    /**
     * Implements what the name says
     */
    private String extractsSubTagText(final Element tag, final String subTagName) {
        // Extracts the first message
        final NodeList nlsubtag = tag.getElementsByTagName(subTagName);

        // Only the first matching sub-tag is used, and it may sit at any depth below the error
        // element.
        if (nlsubtag.getLength() == 0) {
            return "";
        }

        // Takes the trimmed value of the first child node. A sub-tag with no children, or with an
        // element as its first child, ends in the catch and gives "".
        try {
            // that's the element
            return nlsubtag.item(0)
                    .getChildNodes()
                    .item(0)
                    .getNodeValue()
                    .trim();
        } catch (final Exception exc) {
            // unexpected problems
            return "";
        }
    }

    /**
     * @return the title of this error response
     */
    String title() {
        return this.title;
    }

    /**
     * @return the message of this error response
     */
    String message() {
        return this.message;
    }

    /**
     * @return the Document that stores the error reponse
     */
    Document document() {
        return this.document;
    }

    /**
     * @return true if the error is an authentication one. (title contains "authentication", ignoring case)
     */
    boolean isAuthenticationError() {
        // Case-insensitive substring match, so a title such as "Authentication Failed" counts.
        return this.title().toLowerCase().contains(AUTHENTICATION);
    }

}
