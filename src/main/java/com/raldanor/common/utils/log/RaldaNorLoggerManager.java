/*
 * The contract for handing out Log objects by category and for releasing them when logging shuts
 * down.
 */
package com.raldanor.common.utils.log;

public interface RaldaNorLoggerManager {

    Log getLog(final String category);

    void release();
}
