package com.raldanor.scheduler;

/**
 * Trigger scheduled by a cron expression.
 */
public interface CronTrigger extends Trigger {
    String getCronExpression();

    /**
     * Readable summary of the cron expression, for display.
     */
    String getExpressionSummary();
}
