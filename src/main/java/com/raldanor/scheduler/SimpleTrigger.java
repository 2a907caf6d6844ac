package com.raldanor.scheduler;

/**
 * Trigger fired a number of times at a fixed interval.
 */
public interface SimpleTrigger extends Trigger {
    /**
     * Total firings, or -1 when the trigger repeats indefinitely.
     */
    int getRepeatCount();

    /**
     * Seconds between two firings.
     */
    int getRepeatInterval();
}
