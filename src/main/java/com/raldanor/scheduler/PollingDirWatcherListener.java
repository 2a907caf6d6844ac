package com.raldanor.scheduler;

import java.nio.file.Path;

/**
 * A handler that throws InterruptedException stops the current poll. Any other exception is
 * logged, and the other listeners still run.
 */
public interface PollingDirWatcherListener {
    /**
     * Notify the listener that an event was triggered
     * 
     * @param event
     *            the modify event
     * @param file
     *            the file path
     * @throws Exception
     *             whatever the implementation wants to send up
     */
    void handleEvent(PollingDirWatcher.Event event, Path file) throws Exception;
}
