/*
 * A static entry point that resolves Log instances through a RaldaNorLoggerManager. A manager
 * installed with setRaldaNorLoggerManager serves later getLog calls. While none is installed, each
 * lookup builds a new ConsoleLoggerManager at WARN level. release first stores such a default when
 * none was set, then releases it.
 */
package com.raldanor.common.utils.log;

import java.util.Optional;

public class LogFactory
{
    /**
     * Static and unsynchronized. It stays null until it is set, or until release installs the
     * default.
     */
    private static RaldaNorLoggerManager loggerManager;

    private LogFactory()
    {

    }

    public static void setRaldaNorLoggerManager(
            final RaldaNorLoggerManager manager)
    {
        if (manager == null) {
            throw new IllegalArgumentException("Null logger manager");
        }
        loggerManager = manager;
    }

    public static Log getLog(final String category)
    {
        return getLog(loggerManager, category);
    }

    public static Log getLog(final RaldaNorLoggerManager manager,
            final Class<?> clazz)
    {
        if (clazz == null) {
            throw new IllegalArgumentException("Null Class");
        }
        return getLog(manager, clazz.getName());
    }

    public static Log getLog(final RaldaNorLoggerManager manager,
            final String category)
    {
        if (category == null) {
            throw new IllegalArgumentException("Null category");
        }

        // When no manager is given, a new default manager is built for this lookup only and is not
        // stored.
        final RaldaNorLoggerManager mgr = Optional
                .ofNullable(manager).orElse(getDefaultLoggerManager());
        return mgr.getLog(category);
    }

    private static RaldaNorLoggerManager getLoggerManager()
    {
        if (loggerManager == null) {
            // The default is stored lazily. Only release reaches this path.
            loggerManager = getDefaultLoggerManager();
        }
        return loggerManager;
    }

    private static RaldaNorLoggerManager getDefaultLoggerManager()
    {
        return new ConsoleLoggerManager(ConsoleLoggerManager.WARN);
    }

    public static Log getLog(final Class<?> clazz)
    {
        if (clazz == null) {
            throw new IllegalArgumentException("Null Class");
        }
        // Delegates to the static manager lookup with the class's fully qualified name as the
        // category.
        return getLog(clazz.getName());
    }

    public static void release()
    {
        getLoggerManager().release();
    }
}
