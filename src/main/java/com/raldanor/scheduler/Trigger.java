package com.raldanor.scheduler;

import java.util.Date;

/**
 * Trigger interface
 * 
 * 
 */
public interface Trigger {
    /**
     * Interface constants are implicitly public static final. This prefix is distinct from
     * GROUP_PREFIX, so a group starting with "[" matches neither composed prefix.
     */
    static final String OLD_GROUP_PREFIX = "[";
    static final String GROUP_PREFIX = "(";
    static final String GROUP_SUFFIX = ")";
    /**
     * Evaluates to "(SYSTEM)"; USER_GROUP_PREFIX evaluates to "(USER)".
     */
    static final String SYSTEM_GROUP_PREFIX = GROUP_PREFIX + "SYSTEM" + GROUP_SUFFIX;
    static final String USER_GROUP_PREFIX = GROUP_PREFIX + "USER" + GROUP_SUFFIX;
    
    /**
     * Get the trigger identifier
     * 
     * @return the trigger identifier
     */
    public String getId();

    /**
     * Get the trigger group
     * 
     * @return the trigger group
     */
    public String getGroup();

    /**
     * Get trigger description
     * 
     * @return the trigger description
     */
    public String getDescription();

    /**
     * Get the trigger priority
     * 
     * @return the trigger priority
     */
    public int getPriority();

    /**
     * Get the start date for the trigger
     * 
     * @return the start date
     */
    public Date getStartTime();

    /**
     * Get the end date for the trigger
     * 
     * @return the end date
     */
    public Date getEndTime();

    /**
     * Get the previous date for the trigger execution
     * 
     * @return the previous date
     */
    public Date getPreviousFireTime();

    /**
     * Get the next date for the trigger execution
     * 
     * @return the next date
     */
    public Date getNextFireTime();

    /**
     * Get the trigger misfire policy
     * 
     * @return the trigger misfire policy
     * 
     */
    public MisfireIstruction getMisfireInstruction();

    /**
     * Check if the trigger is persistent
     * 
     * @return true if the trigger is persistent
     */
    public boolean isPersistent();

    /**
     * Misfire polices
     * 
     */
    public static enum MisfireIstruction {
        /**
         * Declaration order sets ordinal(), so add new constants at the end if ordinals are stored
         * anywhere.
         */
        SMART_POLICY,

        IGNORE_MISFIRE_POLICY,

        FIRE_NOW,

        RESCHEDULE_NEXT_WITH_EXISTING_COUNT,

        RESCHEDULE_NEXT_WITH_REMAINING_COUNT,

        RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT,

        RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT,

        DO_NOTHING,

        FIRE_ONCE_NOW,
    }

};
