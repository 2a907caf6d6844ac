/*
 * Checked exception for failures creating a ServiceParser, such as the null store
 * DefaultServiceParserFactory rejects; it takes a message, a cause, or both.
 */
package com.raldanor.common.service;

public class ParserCreateException
        extends Exception
{
    public ParserCreateException(final String message)
    {
        super(message);
    }

    public ParserCreateException(final Throwable throwable)
    {
        super(throwable);
    }

    public ParserCreateException(final String message,
                                 final Throwable throwable)
    {
        super(message, throwable);
    }
}
