package com.raldanor.common.service;

/**
 * Lifecycle handle with a start step and a cancel step.
 */
public interface SpoolerReaper {

    /**
     * Starts the SpoolerReaper
     */
    void start();

    /**
     * Cancels the SpoolerReaper
     */
    void cancel();

}
