/*
 * Configures Logback from the XML in a Source and hands out one cached Log wrapper per category.
 * The constructor reads and applies the configuration. When resetContext is true, it also starts a
 * daemon thread that calls reloadIfModified at a fixed delay. A reload re-applies the
 * configuration and swaps in an empty cache, so loggers are rebuilt. release stops that poller
 * first, then releases the cached loggers, then stops the Logback context.
 */
package com.raldanor.common.utils.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.FileSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultRaldaNorLoggerManager implements RaldaNorLoggerManager {

    /**
     * Used when the interval property is missing, not a number, or not positive.
     */
    private static final String DEFAULT_RELOAD_INTERVAL_SECONDS = "15";

    private static final String RELOAD_INTERVAL_PROPERTY = "ef.log.reload.interval";

    /**
     * The map is replaced whole on reload and release rather than cleared. A concurrent getLog
     * therefore inserts into either the old map or the new one.
     */
    private final AtomicReference<ConcurrentMap<String, Log>> logCache = new AtomicReference<>(new ConcurrentHashMap<>());

    private final LoggerContext loggerContext;

    private final Source source;

    private final String efRoot;

    private final boolean resetContext;

    /**
     * Guarded by synchronized(this). It is null when no poller was started or after release.
     */
    private ScheduledExecutorService reloadPoller;

    public DefaultRaldaNorLoggerManager(final Source source) throws LogConfigureException {
        this(source, Utils.getEfRoot());
    }

    public DefaultRaldaNorLoggerManager(final Source source, final String efRoot) throws LogConfigureException {
        this(source, efRoot, true);
    }

    public DefaultRaldaNorLoggerManager(final Source source, final String efRoot, final boolean resetContext)
            throws LogConfigureException {
        if (source == null) {
            throw new LogConfigureException("Can not configure Logs using a NULL Source");
        }
        // The cast requires Logback to be the bound SLF4J implementation. Any other binding throws
        // ClassCastException here.
        loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        this.source = source;
        this.efRoot = efRoot;
        this.resetContext = resetContext;
        // A configuration failure leaves the constructor as LogConfigureException, and then no
        // poller is started.
        configure();
        // Without a context reset, automatic reloading is not set up at all.
        if (resetContext) {
            startReloadPoller();
        }
    }

    public DefaultRaldaNorLoggerManager(final File confFile, final String efRoot) throws LogConfigureException {
        this(createSourceFrom(confFile), efRoot);
    }

    private static Source createSourceFrom(final File confFile) throws LogConfigureException {
        // A null file is rejected with IllegalArgumentException, not LogConfigureException.
        if (confFile == null) {
            throw new IllegalArgumentException("Null configuration file");
        }

        try {
            return new FileSource(confFile);
        } catch (final SourceCreateException sce) {
            throw new LogConfigureException(String.format("Unable to load configuration '%s' file", confFile), sce);
        }

    }

    private void configure() throws LogConfigureException {
        try (InputStream in = source.getInputStream()) {
            // The content is read once into memory so the same bytes can be validated first and
            // then given to Joran. A stream could only be consumed once.
            final byte[] config = in.readAllBytes();
            // A plain SAX parse with a no-op handler throws on malformed XML before the context is
            // reset. Bad input therefore leaves the running configuration untouched.
            SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(config), new DefaultHandler());
            final JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(loggerContext);
            if (resetContext) {
                loggerContext.reset();
            }
            // A non-empty EF_LOGDIR from Utils.getProperty wins. Otherwise the logs directory
            // under efRoot is used, or under Utils.getEfRoot() when efRoot is null. For example,
            // efRoot "/opt/ef" gives "/opt/ef/logs".
            String logDir = Utils.getProperty("EF_LOGDIR");
            if (logDir == null || logDir.isEmpty()) {
                logDir = new File(efRoot != null ? efRoot : Utils.getEfRoot(),
                    "logs").getAbsolutePath();
            }
            // Both properties are set on the context before doConfigure, so the XML can refer to
            // them through Logback variable substitution.
            loggerContext.putProperty("EF_LOGDIR", logDir);
            loggerContext.putProperty("ef.user.default",
                System.getProperty("user.name"));
            configurator.doConfigure(new ByteArrayInputStream(config));
        } catch (final JoranException je) {
            throw new LogConfigureException("Could not configure loggers from " + source, je);
        } catch (final ParserConfigurationException | SAXException pe) {
            throw new LogConfigureException("Could not configure loggers from " + source, pe);
        } catch (final IOException ioe) {
            throw new LogConfigureException("Could not read logging configuration from " + source, ioe);
        }
    }

    boolean reloadIfModified() throws LogConfigureException {
        // When the source reports no change, this returns false and touches neither the context
        // nor the cache.
        if (!source.wasModified()) {
            return false;
        }
        configure();
        // The cache is swapped only after reconfiguration succeeds, so later getLog calls build
        // fresh wrappers against the new setup.
        this.logCache.set(new ConcurrentHashMap<>());
        return true;
    }

    private void startReloadPoller() {
        final long intervalSeconds = reloadIntervalSeconds();
        // A daemon thread, so the poller does not keep the JVM alive on its own.
        final ThreadFactory daemonFactory = r -> {
            final Thread t = new Thread(r, "ef-log-reload");
            t.setDaemon(true);
            return t;
        };
        final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(daemonFactory);
        // Fixed delay means each poll waits the full interval after the previous one ends. With
        // the default, the first poll comes 15 seconds after start.
        poller.scheduleWithFixedDelay(this::pollOnce, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
        // Published under the same lock that stopReloadPoller reads it with.
        synchronized (this) {
            this.reloadPoller = poller;
        }
    }

    /**
     * Exceptions are caught here because an exception escaping a scheduleWithFixedDelay task would
     * cancel all later runs.
     */
    private void pollOnce() {
        try {
            reloadIfModified();
        } catch (final LogConfigureException lce) {
            LoggerFactory.getLogger(DefaultRaldaNorLoggerManager.class)
                    .warn("Could not reload logging configuration from {}; keeping previous configuration", source,
                        lce);
        } catch (final RuntimeException re) {
            LoggerFactory.getLogger(DefaultRaldaNorLoggerManager.class)
                    .warn("Unexpected error reloading logging configuration from {}; keeping previous configuration",
                        source, re);
        }
    }

    private long reloadIntervalSeconds() {
        // For example, " 30 " gives 30, while "0", "-5" and "abc" all give 15.
        final String raw = Utils.getProperty(RELOAD_INTERVAL_PROPERTY, DEFAULT_RELOAD_INTERVAL_SECONDS);
        try {
            final long parsed = Long.parseLong(raw.trim());
            return parsed > 0L ? parsed : Long.parseLong(DEFAULT_RELOAD_INTERVAL_SECONDS);
        } catch (final NumberFormatException nfe) {
            return Long.parseLong(DEFAULT_RELOAD_INTERVAL_SECONDS);
        }
    }

    @Override
    public Log getLog(final String category) {
        // A null or empty category maps to the SLF4J root logger name.
        final String name = (null == category || category.isEmpty()) ? Logger.ROOT_LOGGER_NAME : category;
        // computeIfAbsent creates at most one Log per name in the current map.
        return logCache.get().computeIfAbsent(name, n -> new Log(LoggerFactory.getLogger(n)));
    }

    private void releaseLoggers() {
        // getAndSet detaches the current map atomically. Concurrent getLog calls fill the new map
        // while the old entries are released.
        final ConcurrentMap<String, Log> current = this.logCache.getAndSet(new ConcurrentHashMap<>());
        current.values().forEach(Log::release);
        current.clear();
    }

    private void stopReloadPoller() {
        final ScheduledExecutorService poller;
        synchronized (this) {
            // Reading and nulling the field under the lock makes a second call find nothing to
            // stop.
            poller = this.reloadPoller;
            this.reloadPoller = null;
        }
        if (poller != null) {
            // shutdownNow interrupts a poll that is in progress.
            poller.shutdownNow();
        }
    }

    @Override
    public void release() {
        // The poller is stopped first so no reload can reconfigure the context while it is being
        // stopped.
        stopReloadPoller();
        releaseLoggers();
        this.loggerContext.stop();
    }
}
