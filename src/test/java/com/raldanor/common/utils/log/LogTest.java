/*
 * Checks that Log wraps a logback logger. Its enabled checks follow the logger's level, fatalError
 * reaches logback as an ERROR event with a FATAL marker, and getLog names a child logger under it.
 */
package com.raldanor.common.utils.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogTest
{
    @Test
    void levelsAndFatalErrorsReachLogback()
    {
        final Logger logger = (Logger) LoggerFactory.getLogger("test.log.levels");
        final ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        logger.setLevel(Level.WARN);

        final Log log = new Log(logger);
        assertFalse(log.isDebugEnabled());
        assertFalse(log.isInfoEnabled());
        assertTrue(log.isWarnEnabled());
        // At WARN, fatal errors stay enabled while debug and info are off, so the info call below
        // is dropped.
        assertTrue(log.isFatalErrorEnabled());
        log.info("dropped");
        log.fatalError("boom", new IllegalStateException());

        logger.setLevel(Level.DEBUG);
        assertTrue(log.isDebugEnabled());
        log.getLog("child").debug("from child");

        // The two events are the fatal error and the child's debug. The child inherits the DEBUG
        // level and hands its event to the parent's appender.
        assertEquals(2, appender.list.size());
        assertEquals(Level.ERROR, appender.list.get(0).getLevel());
        assertEquals("FATAL", appender.list.get(0).getMarker().getName());
        assertEquals("test.log.levels.child", appender.list.get(1).getLoggerName());
    }
}
