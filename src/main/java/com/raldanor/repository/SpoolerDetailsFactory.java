/*
 * Static factory that wraps a Spooler in the default details implementation.
 */
package com.raldanor.repository;

import com.raldanor.common.service.Spooler;

public final class SpoolerDetailsFactory {

    /**
     * Prevents instantiation.
     */
    private SpoolerDetailsFactory(){}


    public static SpoolerDetails newSpoolerDetails(final Spooler spooler){
        return new DefaultSpoolerDetails(spooler);
    }
}
