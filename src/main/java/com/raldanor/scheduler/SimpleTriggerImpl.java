/*
 * Adapts a Quartz simple trigger to the portal's SimpleTrigger view, translating its repeat count,
 * its interval and its misfire codes into the portal's units and enum. Each getter casts the
 * trigger held by TriggerImpl back to the Quartz simple type before reading it.
 */
package com.raldanor.scheduler;

/*default*/ class SimpleTriggerImpl extends TriggerImpl implements SimpleTrigger {

    /*default*/ SimpleTriggerImpl(
            org.quartz.SimpleTrigger trigger,
            boolean persistent
            ) {
        super(trigger, persistent);
    }

    /**
     * @return the number of times this trigger fires, or -1 if indefinitely
     */
    @Override
    public int getRepeatCount() {
        // Quartz counts only the repeats after the first firing, so a stored 2 means three firings
        // in all and is returned as 3, and a stored 0 is returned as 1.
        int repeatCount = ((org.quartz.SimpleTrigger) getTrigger()).getRepeatCount();
        // Negative counts, such as Quartz's -1 for repeating forever, are passed through
        // unchanged.
        return repeatCount < 0 ? repeatCount : repeatCount + 1;
    }

    /**
     * @return the seconds between two firings
     */
    @Override
    public int getRepeatInterval() {
        // Quartz keeps the interval in milliseconds, and integer division truncates it: 1500 ms
        // gives 1 second and 999 ms gives 0.
        return (int) (((org.quartz.SimpleTrigger) getTrigger()).getRepeatInterval() / 1000);
    }

    @Override
    public Trigger.MisfireIstruction getMisfireInstruction() {
        int misfireInstruction = getTrigger().getMisfireInstruction();
        // Only the misfire codes specific to simple triggers are matched here.
        switch (misfireInstruction) {
            case org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW:
                return Trigger.MisfireIstruction.FIRE_NOW;
            case org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT:
                return Trigger.MisfireIstruction.RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT;
            case org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT:
                return Trigger.MisfireIstruction.RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT;
            case org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT:
                return Trigger.MisfireIstruction.RESCHEDULE_NEXT_WITH_REMAINING_COUNT;
            case org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT:
                return Trigger.MisfireIstruction.RESCHEDULE_NEXT_WITH_EXISTING_COUNT;
            default:
                // Any other code, such as those shared by every trigger kind, goes to the mapping
                // in TriggerImpl.
                return super.getMisfireInstruction();
        }
    }
}
