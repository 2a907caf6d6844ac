package com.raldanor.timing;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.annotations.VisibleForTesting;

/**
 * Stores the per-thread TimingStatistics in the ContextUtils context and decides whether profiling
 * is on.
 */
public final class TimingUtils {
    /**
     * Key of the statistics object in the thread context and in services
     */
    static final String STATS = "TimingUtils.STATS";

    /**
     * When true, profiling is on regardless of the log level.
     */
    private static boolean isTesting = false;

    /**
     * Just to avoid instances.
     */
    private TimingUtils() {
    }

    @VisibleForTesting
    static void setTesting(boolean isTesting) {
        TimingUtils.isTesting = isTesting;
    }

    /**
     * This static method allows to extract and return the statistics
     * object, if existing.
     *
     * The object is searched in {@link ContextUtils#getContext()}.
     * In the case it does not exist, it is created and put
     * in the thread context, then it is returned.
     *
     * @return the statistics.
     */
    public static TimingStatistics getTimingStatistics() {
        TimingStatistics statistics = (TimingStatistics) ContextUtils.getContext().get(STATS);
        if (statistics == null) {
            // Created lazily and named after the current thread, so every caller on this thread
            // shares one object until it is replaced or removed.
            statistics = new TimingStatistics(Thread.currentThread().getName());
            setTimingStatistics(statistics);
        }
        return statistics;
    }

    /**
     * Override the statistics stored in the thread context with given one
     * @param statistics - statistics to store
     */
    static void setTimingStatistics(TimingStatistics statistics) {
        ContextUtils.getContext().put(STATS, statistics);
    }

    /**
     * Removes statistics from the thread context
     */
    static void removeStatistics() {
        ContextUtils.getContext().remove(STATS);
    }

    private static Log getLog() {
        return LogFactory.getLog("profiling");
    }

    /**
     * Returns true if profile log is enabled, false otherwise.
     * @return true if profile log is enabled, false otherwise.
     */
    static boolean isProfiling() {
        // Profiling follows the debug level of the "profiling" logger, the same logger
        // writeProfilingLog writes to.
        return isTesting || getLog().isDebugEnabled();
    }

    /**
     * Write profiling output into log
     * @param line - line to write into profiling log
     */
    static void writeProfilingLog(String line) {
        getLog().debug(line);
    }
}
