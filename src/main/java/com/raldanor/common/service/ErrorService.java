/*
 * Service standing in for a failure. It is marked as an error with code 1 and a one-character
 * stdout, and it inherits URI, user, spooler and attributes from the failed service when one is
 * given. It renders itself as an ef:error element whose type, title and message fall back to
 * defaults.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A service representing an error.
 */
public class ErrorService
        extends BaseService
{
    //////// FIELDS
    private final String message;
    private final String title;
    private final String type;
    private final String errorNumber;

    //////// CONSTRUCTORS
    public ErrorService(final String message,
                        final String title,
                        final String errorType,
                        final String outputType,
                        final String errorNumber,
                        final Service service)
    {
        super(null);

        this.message = message;
        this.title = title;
        this.type = errorType;
        this.errorNumber = errorNumber;

        // A null output type falls back to text/xml.
        action().setOutputType(outputType != null ? outputType : "text/xml");
        setError(true);

        // first and only char for stdout char
        stdoutBuffer = new StringBuilder("E");

        // strict relation to a service
        if (service != null) {
            // Without a service these stay as BaseService leaves them, since nothing is copied.
            copyAttributesFrom(service);
            setURI(service.URI());
            setUser(service.getUser());
            setSpooler(service.getSpooler());
        }
        setCode(1);
    }

    /**
     * Convenience form with no related service; type, error number and output type take their
     * defaults.
     */
    public ErrorService(final String message,
                        final String title)
    {
        this(message, title,
             null, null, null, null);
    }

    ////////
    /**
     *  We don't provide a 'debugging' output but simply state we are an
     *  error service.
     */
    @Override
    public String toString()
    {
        return "ErrorService";
    }

    ////////
    @Override
    public Node toNode()
    {
        final Document document = getParser().newDocument();
        final Element error = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error");

        document.appendChild(error);

        // Type and title fall back whenever Utils.isVoid says so, while the message below falls
        // back only on null.
        final String myType = Utils.isVoid(type) ? "service" : type;
        error.setAttribute("type", myType);
        error.setAttribute("exit-code", String.valueOf(exitCode()));

        Element elem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:title");
        final String myTitle = Utils.isVoid(title) ? "Internal Error" : title;
        elem.appendChild(document.createTextNode(myTitle));
        error.appendChild(elem);

        elem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                                        "ef:message");
        final String myMessage = message != null ? message : "Internal Error";
        // CDATA keeps markup in the message literal.
        elem.appendChild(document.createCDATASection(myMessage));
        error.appendChild(elem);

        // ef:error-number appears only for a non-void number, such as the one ErrorCreator takes
        // from the report file name.
        if (!Utils.isVoid(errorNumber)) {
            elem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error-number");
            elem.appendChild(document.createTextNode(errorNumber));
            error.appendChild(elem);
        }

        return error;
    }
}
