/*
 * Wraps a Quartz trigger and exposes its key, timing, priority and misfire setting through the
 * scheduler's Trigger interface, with a persistence flag fixed at construction. The Quartz group
 * carries a "(SYSTEM)" or "(USER)" prefix: getGroup strips it for display, isSystemTrigger tests
 * it, and getKey keeps it so equality and hashing tell the two kinds apart. Subclasses reach the
 * wrapped trigger through getTrigger and log through getLog.
 */
package com.raldanor.scheduler;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.Date;

abstract class TriggerImpl implements Trigger {

    private final org.quartz.Trigger trigger;
    private final boolean persistent;
    /**
     * Starts as FAIL until setOnDuplicateBehavior replaces it; this is the only field that can
     * change after construction.
     */
    private TriggerBuilder.OnDuplicateBehavior onDuplicateBehavior = TriggerBuilder.OnDuplicateBehavior.FAIL;

    protected org.quartz.Trigger getTrigger() {
        return trigger;
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * The persistence flag comes from the caller and is not read from the Quartz trigger.
     */
    protected TriggerImpl(final org.quartz.Trigger trigger, final boolean persistent) {
        if (trigger == null) {
            throw new IllegalArgumentException("trigger cannot be null");
        }

        this.trigger = trigger;
        this.persistent = persistent;
    }

    @Override
    public String getId() {
        return trigger.getKey().getName();
    }

    @Override
    public String getGroup() {
        final String group = getActualGroup();

        // A group with neither prefix is logged and returned unchanged.
        if (!group.startsWith("(SYSTEM)") && !group.startsWith("(USER)")) {
            getLog().warn("The  group of the quartz trigger does not start with the expected prefix");

            return group;
        }

        // strip the "(SYSTEM)" or "(USER)" prefix
        return group.substring(group.indexOf(")") + 1);
    }

    @Override
    public String getDescription() {
        return trigger.getDescription();
    }

    @Override
    public int getPriority() {
        return trigger.getPriority();
    }

    @Override
    public Date getStartTime() {
        return trigger.getStartTime();
    }

    @Override
    public Date getEndTime() {
        return trigger.getEndTime();
    }

    @Override
    public Date getPreviousFireTime() {
        return trigger.getPreviousFireTime();
    }

    @Override
    public Date getNextFireTime() {
        return trigger.getNextFireTime();
    }

    @Override
    public MisfireIstruction getMisfireInstruction() {
        final int mi = trigger.getMisfireInstruction();
        // Only the smart and ignore-misfire codes map directly; any other value is logged and
        // reported as SMART_POLICY.
        switch (mi) {
        case org.quartz.Trigger.MISFIRE_INSTRUCTION_SMART_POLICY:
            return MisfireIstruction.SMART_POLICY;
        case org.quartz.Trigger.MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY:
            return MisfireIstruction.IGNORE_MISFIRE_POLICY;
        default:
            getLog().warn("Unknown misfire instruction <" + mi + ">, falling back to SMART_POLICY.");
            return MisfireIstruction.SMART_POLICY;
        }
    }

    public boolean isSystemTrigger() {
        return getActualGroup().startsWith("(SYSTEM)");
    }

    protected String getActualGroup() {
        return getTrigger().getKey().getGroup();
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    void setOnDuplicateBehavior(final TriggerBuilder.OnDuplicateBehavior behavior) {
        onDuplicateBehavior = behavior;
    }

    TriggerBuilder.OnDuplicateBehavior getOnDuplicateBehavior() {
        return onDuplicateBehavior;
    }

    @Override
    public String toString() {
        return getGroup() + "." + getId();
    }

    /**
     * Keeps the prefix, so "(USER)reports.daily" and "(SYSTEM)reports.daily" are different keys
     * even though toString prints both as "reports.daily".
     */
    String getKey() {
        return getActualGroup() + "." + getId();
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality depends only on the prefixed key; the persistence flag and duplicate behaviour
        // are ignored.
        if ((obj != null) && (obj instanceof TriggerImpl)) {
            final TriggerImpl other = (TriggerImpl) obj;

            return getKey().equals(other.getKey());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
