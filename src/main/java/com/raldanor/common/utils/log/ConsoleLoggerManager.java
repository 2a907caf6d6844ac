/*
 * Hands out loggers that all come from the SLF4J root logger. Before that, it checks a numeric
 * level against the six constants. The level is validated but never stored. Non-empty categories
 * are passed to the root Log's own getLog.
 */
package com.raldanor.common.utils.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleLoggerManager
    implements RaldaNorLoggerManager
{
    public static final int DEBUG = 0;

    public static final int INFO = 1;

    public static final int WARN = 2;

    public static final int ERROR = 3;

    public static final int FATAL = 4;

    public static final int NONE = 5;

    private final Log log;

    public ConsoleLoggerManager(final int logLevel)
    {
        // Any value other than 0 to 5 throws IllegalArgumentException before a logger is created.
        // For example, 7 or -1 is rejected.
        check(logLevel);
        log = new Log(LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME));
    }

    private void check(final int logLevel)
    {
        if (logLevel != DEBUG && logLevel != INFO && logLevel != WARN && logLevel != ERROR && logLevel != FATAL
                        && logLevel != NONE) {
            throw new IllegalArgumentException(String.format("'%d' is an unknown log level.", logLevel));
        }
    }

    @Override
    public Log getLog(final String category)
    {
        // Null and empty categories both return the root Log instance itself.
        if (category == null || category.isEmpty()) {
            return log;
        }
        return log.getLog(category);
    }

    @Override
    public void release()
    {
        // Only the root Log is held here, so releasing it is the whole release.
        log.release();
    }
}
