package com.raldanor.server.spoolers;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerReaper;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.annotations.VisibleForTesting;
import com.hazelcast.cp.IAtomicLong;

import java.util.HashSet;
import java.util.Set;

/**
 * The spooler reaper is a utility thread which reaps/clean
 * up garbage spoolers and kill running sessions associated with
 * these garbage spoolers.
 * A cycle is executed every REAPER_SLEEP_TIME minutes.
 * You can change the property "ef.reaper.sleep.time" to a number of your choice.
 * 
 * The reaper works well also in a hazelcast cluster.
 * As IAtomicLong works in a cluster the reaper checks if it should run every REAPER_SLEEP_TIME minutes.
 */
class DefaultSpoolerReaper extends Thread implements SpoolerReaper {

    // Default sleep time between cycles (expressed in minutes)
    private static final int REAPER_SLEEP_TIME = 60;

    /**
     * Milliseconds per minute, so the default 60 gives 3,600,000 ms.
     */
    private static final int ONE_MINUTE = 60 * 1000;

    // Keeps the thread running. Beware that false is not enough.
    // The reaper may be waiting for the next sleep termination.
    // The reaper must be "cancelled".
    private boolean keepRunning;

    /**
     * A shared last-run time; with Hazelcast it is seen by every node, so one cycle runs per
     * interval cluster-wide.
     */
    private final IAtomicLong reaperTimestamp;

    DefaultSpoolerReaper ( final IAtomicLong reaperTimestamp ) {
        super("RaldaNorSpoolerReaper"); //$NON-NLS-1$
        // A daemon thread does not keep the JVM alive on shutdown.
        this.setDaemon(true); // by default daemon
        keepRunning = true;
        this.reaperTimestamp = reaperTimestamp;
    }


    /**
     * Property that denotes how frequent spoolers reaping takes place.
     * @return The time in milliseconds the reaper will wait between execution cycles. Defaults to 60 minutes.
     */
    protected int sleepTime() {
        /*
         * Sleeping time property
         */
        final String sleep = Utils.getProperty("ef.reaper.sleep.time", Integer.toString(REAPER_SLEEP_TIME)); //$NON-NLS-1$
        // For example, a property value of 5 gives 300,000 ms. A non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(sleep) * ONE_MINUTE;
    }

    protected void waitBetweenCycles() throws InterruptedException { // NOSONAR Allow to extend class and keep signature
        Thread.sleep(sleepTime());
    }

    /**
     * Runs reaper cycles until the reaper is cancelled.
     */
    @Override
    public void run() {
        while (keepRunning) {
            try {
                if (shouldRun()) {
                    reaperCycle();
                }
            } catch (final Throwable e) { // NOSONAR - We need to catch Throwable instances too.
                getLog().error("Got Exception", e); //$NON-NLS-1$
            } finally {
                // Runs after every pass, even when this node skipped the cycle or the cycle threw.
                clearSpoolerRepositoryProxyMap();
                // A cancel during the cycle skips the wait.
                if (keepRunning) {
                    try {
                        waitBetweenCycles();
                    } catch (final InterruptedException ie) {
                        getLog().info("Stopping spooler reaper"); //$NON-NLS-1$
                        keepRunning = false;
                    }
                }
            }
        }
    }

    /**
     * Checks if the thread should run in case of hazelcast.
     *
     * @return true if it's the time to run, false otherwise
     */
    private boolean shouldRun() {
        // If the interval has not passed, nothing is written; e.g. 59 of 60 minutes returns false.
        final long timestamp = reaperTimestamp.get();
        final long now = System.currentTimeMillis();
        // If another node moved the timestamp after the get, compareAndSet fails and this node
        // skips the cycle.
        return now - timestamp >= sleepTime() && reaperTimestamp.compareAndSet(timestamp, now);
    }

    /**
     * Executes a clean up cycle on garbage spoolers.
     */
    private void reaperCycle() {
        getLog().debug("BEGIN cycle"); //$NON-NLS-1$
        int reaped = 0;
        int ignored = 0;
        int failed = 0;

        // Per cycle only: once an agent's delete throws ServiceExecuteException, its remaining
        // spoolers are counted as ignored.
        final Set<AgentInfo> badAgents = new HashSet<AgentInfo>();
        final SpoolerRepository spoolerRepository = getRepository();
        // Retrieve all spoolers from the repository
        final Set<Spooler> spoolers = spoolerRepository.getAllSpoolers();
        getLog().info(String.format("Looking at (%d) spoolers to reap", spoolers.size())); //$NON-NLS-1$
        // Loops through all retrieved garbage spoolers
        for (final Spooler spooler : spoolers) {
            try {
                // isInterrupted keeps the flag set, so after a break the following sleep throws at
                // once and the loop stops.
                if (!isInterrupted()) {
                    getLog().debug("Trying to remove spooler (" + spooler + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                    if (!badAgents.contains(spooler.getAgent())) {
                        try {
                            // Delete Spooler and kill the running session (if any)
                            if (spoolerRepository.delete(spooler, true)) {
                                reaped++;
                                if (getLog().isDebugEnabled()) {
                                    getLog().debug(String.format("(%s) has been destroyed.", spooler)); //$NON-NLS-1$
                                }
                            } else {
                                ignored++;
                                if (getLog().isDebugEnabled()) {
                                    getLog().debug(String.format("(%s) ignored.", spooler)); //$NON-NLS-1$
                                }
                            }
                        } catch ( final ServiceExecuteException see ) {
                            failed++;
                            // Add agent to the list of bad agents to avoid
                            // to perform a further operation on that agent.
                            badAgents.add(spooler.getAgent());
                            if ( getLog().isWarnEnabled() ) {
                                getLog().warn(String.format("(%s) cannot be destroyed. Unable " + //$NON-NLS-1$
                                        "to execute remove spooler service.", spooler), see); //$NON-NLS-1$
                            }
                        }
                    } else {
                        ignored++;
                    }
                } else {
                    getLog().debug("Has been interrupted"); //$NON-NLS-1$
                    break;
                }
            } catch (final Exception e) {
                // If an exception occurs we just continue iterating the spoolers
                // as long as the other spoolers are not influenced
                failed++;
                // Other exceptions count as failed but do not mark the agent as bad.
                getLog().error(String.format("Deleting (%s)", spooler), e); //$NON-NLS-1$
            }
        }
        // After an interrupt break, the spoolers not yet visited appear in none of the counts.
        getLog().info(String.format("%d spoolers reaped successfully, %d ignored, %d failed", reaped, ignored, failed)); //$NON-NLS-1$
        getLog().debug("END cycle"); //$NON-NLS-1$
    }

    /**
     * Clears the spooler proxy map stored in the spooler repository.
     */
    private void clearSpoolerRepositoryProxyMap() {
        final SpoolerRepository spoolerRepository = getRepository();
        // Only the default repository has a proxy map to clear; other implementations are left
        // alone.
        if (spoolerRepository instanceof DefaultSpoolerRepository) {
            final DefaultSpoolerRepository repo = (DefaultSpoolerRepository) spoolerRepository;
            repo.clearSpoolerProxyMap();
        }
    }

    /**
     * Gets the spooler repository.
     * 
     * @return the spooler repository.
     */
    SpoolerRepository getRepository() {
        return Utils.locate(SpoolerRepository.class);
    }

    /**
     * Stops the reaper.
     */
    @Override
    public void cancel() {
        // The interrupt wakes a sleeping or running reaper, and the flag stops any further cycle.
        getLog().info("SpoolerReaper has been requested to stop"); //$NON-NLS-1$
        interrupt();
        keepRunning = false;
    }

    /**
     * Returns the log instance for this class.
     * This method is introduced so that it can be overridden in test cases.
     * @return an instance of a Log
     */
    @VisibleForTesting // visible for testing
    protected Log getLog() {
        // Uses the runtime class, so subclasses log under their own name.
        return LogFactory.getLog(getClass());
        
    }
}
