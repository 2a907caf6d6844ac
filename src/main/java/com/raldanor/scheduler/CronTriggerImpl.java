/*
 * Adapts a Quartz cron trigger to the scheduler's CronTrigger interface by reading cron data from
 * the trigger kept by TriggerImpl, and maps the cron-specific misfire codes.
 */
package com.raldanor.scheduler;

/*default*/ class CronTriggerImpl extends TriggerImpl implements CronTrigger {

    /*default*/ CronTriggerImpl(
            org.quartz.CronTrigger trigger,
            boolean persistent
            ) {
        super(trigger, persistent);
    }

    @Override
    public String getCronExpression() {
        // Assumes getTrigger yields an org.quartz.CronTrigger; any other trigger type makes this
        // cast throw ClassCastException.
        org.quartz.CronTrigger trigger = (org.quartz.CronTrigger) getTrigger();
        return trigger.getCronExpression();
    }

    @Override
    public String getExpressionSummary() {
        org.quartz.CronTrigger trigger = (org.quartz.CronTrigger) getTrigger();
        return trigger.getExpressionSummary();
    }

    @Override
    public Trigger.MisfireIstruction getMisfireInstruction() {
        int misfireInstruction = getTrigger().getMisfireInstruction();
        // Only the two cron-specific Quartz codes are mapped here; any other code is left to the
        // superclass mapping.
        switch (misfireInstruction) {
            case org.quartz.CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW:
                return Trigger.MisfireIstruction.FIRE_ONCE_NOW;
            case org.quartz.CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING:
                return Trigger.MisfireIstruction.DO_NOTHING;
            default:
                return super.getMisfireInstruction();
        }
    }
}
