/*
 * Holds the title and message of a scriptlet error. It is built either from a caught Throwable or
 * from an ef:error element taken from a service result. It can be turned back into an
 * EFErrorException, an ErrorService node or XML text, so one error can be rethrown, returned to
 * the portal or logged.
 */
package com.ef;

import com.raldanor.common.service.ErrorService;
import com.raldanor.common.strategy.scriptlet.EFErrorException;

import org.w3c.dom.Element;

/**
 * A scriptlet error result, written by {@link ErrorService} in the portal's own shape:
 * {@code <ef:error type="service" exit-code="1"><ef:title>title</ef:title><ef:message>message</ef:message></ef:error>}.
 */
public class EFError {

    private final String title;
    private final String message;

    public EFError(final Throwable t) {
        // The simple class name becomes the title. When the throwable has no message, its
        // toString() is used instead, so a bare NullPointerException gives the title
        // NullPointerException and the fully qualified class name as the message.
        this(t.getClass().getSimpleName(), t.getMessage() != null ? t.getMessage() : t.toString());
    }

    EFError(final Element error) {
        this(text(error, "ef:title"), text(error, "ef:message"));
    }

    private EFError(final String title, final String message) {
        this.title = title;
        this.message = message;
    }

    private static String text(final Element error, final String tagName) {
        final Element element = com.raldanor.common.utils.xml.XMLUtils.getFirstChildElementByTagName(error, tagName);
        // A missing ef:title or ef:message child gives an empty string instead of null.
        return element != null ? element.getTextContent() : "";
    }

    public String getMessage() {
        return message;
    }

    public EFErrorException toException() {
        return new EFErrorException(title, message);
    }

    public Element toElement() {
        return (Element) new ErrorService(message, title).toNode();
    }

    public String toXMLString() {
        return XMLUtils.toXMLString(toElement());
    }

    @Override
    public String toString() {
        return title + ": " + message;
    }
}
