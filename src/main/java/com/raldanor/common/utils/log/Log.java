package com.raldanor.common.utils.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * The portal's logger: a thin wrapper of an slf4j {@link Logger}.
 * Fatal errors are logged at ERROR level with the {@code FATAL} marker.
 */
public class Log
{
    /**
     * slf4j has no FATAL level, so fatal messages are ERROR events carrying this marker for
     * backends to tell apart.
     */
    private static final Marker FATAL = MarkerFactory.getMarker("FATAL");

    private final Logger logger;

    public Log(final Logger logger)
    {
        if (logger == null) {
            // Every method delegates to the logger, so a null one is refused here rather than on
            // first use.
            throw new IllegalArgumentException("Null logger");
        }
        this.logger = logger;
    }

    /**
     * Returns the child logger named {@code <this logger>.<category>}, or {@code <category>} under the root logger.
     */
    public Log getLog(final String category)
    {
        final String parent = logger.getName();
        // Under the root logger no prefix is added: category x gives x, not ROOT.x. Under a.b it
        // gives a.b.x.
        return new Log(LoggerFactory.getLogger(
                Logger.ROOT_LOGGER_NAME.equals(parent) ? category : parent + "." + category));
    }

    /**
     * Starts a clean logging context for the current thread.
     */
    public void newSession()
    {
        LoggingContext.clearCurrentLoggingContext();
    }

    /**
     * Nothing to free: slf4j loggers hold no resources, the logger context is stopped by its manager.
     */
    public void release()
    {
    }

    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled()
    {
        return logger.isWarnEnabled();
    }

    public boolean isErrorEnabled()
    {
        return logger.isErrorEnabled();
    }

    public boolean isFatalErrorEnabled()
    {
        // Asks with the same marker fatalError logs with, so a backend filter on FATAL is
        // honoured.
        return logger.isErrorEnabled(FATAL);
    }

    public void debug(final String message)
    {
        logger.debug(message);
    }

    public void debug(final String message, final Throwable throwable)
    {
        logger.debug(message, throwable);
    }

    public void info(final String message)
    {
        logger.info(message);
    }

    public void info(final String message, final Throwable throwable)
    {
        logger.info(message, throwable);
    }

    public void warn(final String message)
    {
        logger.warn(message);
    }

    public void warn(final String message, final Throwable throwable)
    {
        logger.warn(message, throwable);
    }

    public void error(final String message)
    {
        logger.error(message);
    }

    public void error(final String message, final Throwable throwable)
    {
        logger.error(message, throwable);
    }

    public void fatalError(final String message)
    {
        logger.error(FATAL, message);
    }

    public void fatalError(final String message, final Throwable throwable)
    {
        logger.error(FATAL, message, throwable);
    }
}
