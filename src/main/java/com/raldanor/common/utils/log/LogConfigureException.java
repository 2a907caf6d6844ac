/*
 * A checked exception raised when logging configuration cannot be read, parsed or applied. It
 * takes a message, a cause, or both.
 */
package com.raldanor.common.utils.log;

public class LogConfigureException
    extends Exception
{
    public LogConfigureException(final String message)
    {
        super(message);
    }

    public LogConfigureException(final Throwable throwable)
    {
        super(throwable);
    }

    public LogConfigureException(final String message,
            final Throwable throwable)
    {
        super(message, throwable);
    }
}
