package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.service.ErrorService;

import org.w3c.dom.Node;

/**
 * Thrown by a scriptlet to answer with the portal's <code>ef:error</code> output.
 */
public class EFErrorException extends Exception {

    private static final long serialVersionUID = 3279640862137354521L;

    private final String title;

    /**
     * Creates a new exception
     *
     * @param title the error title
     * @param message the error message
     */
    public EFErrorException(final String title, final String message) {
        // The message is kept by Exception; toEFError reads it back through getMessage().
        super(message);
        this.title = title;
    }

    /**
     * @return the <code>ef:error</code> node with this exception's title and message
     */
    public Node toEFError() {
        // ErrorService takes the message first and the title second, the reverse of this
        // constructor.
        return new ErrorService(getMessage(), title).toNode();
    }
}
