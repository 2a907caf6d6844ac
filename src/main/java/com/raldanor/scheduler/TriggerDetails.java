package com.raldanor.scheduler;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;

import java.util.Date;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A trigger is the mechanism witch is responsible for firing the execution of
 * jobs.<br/>
 * <p>
 * The trigger types currently supported by the scheduler are:
 * <ul>
 * <li>CRON type trigger</li>
 * <li>Simple Time Interval type trigger</li>
 * </ul>
 * </p>
 * This class gives information about the current state of a trigger
 * and methods to manage the trigger itself
 *
 * <p>
 * A trigger is uniquely described by its group and its id
 *
 * <p>
 * Each trigger support the following methods:
 *
 * type (getType):
 * <ul>
 * <li>SIMPLE</li>
 * <li>CRON</li>
 * </ul>
 *
 * simple trigger:
 * <ul>
 * <li>getPreviousFireTime: returns the previous firing time as Date object.
 * <li>getNextFireTime: returns the next firing time as Date object.
 * <li>getTimesTriggered: returns the number of times that the trigger has
 * been fired.
 * <li>getRepeatCount: returns the number of times this trigger will be fired.
 * <li>getRepeatInterval: returns an int representing the number of seconds
 * between repeat firings.
 * </ul>
 *
 * cron trigger:
 * <ul>
 * <li>getPreviousFireTime: returns the previous firing time as Date object.
 * <li>getNextFireTime: returns the next firing time as Date object.
 * <li>getCronExpression: returns a string representing the firing
 * schedule as a quartz cron expression.
 * <li>getExpressionSummary: returns summary information about the
 * CronExpression. for testing/logging.
 * </ul>
 */
public class TriggerDetails extends TriggerImpl implements CronTrigger, SimpleTrigger {

    /**
     * Enum for the different available triggers
     *
     */
    public enum Type {

        /**
         * Simple Time Interval type
         */
        SIMPLE("simple"),

        /**
         * CRON type trigger
         */
        CRON("cron");

        private String name;

        private Type(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * State of the Triggers
     *
     */
    public enum State {
        NONE,
        NORMAL,
        PAUSED,
        COMPLETE,
        ERROR,
        BLOCKED,
        UNKNOWN
    }

    private final Scheduler scheduler;

    /**
     * Persistence is decided once, here, from the Quartz job the trigger points to, and is not
     * re-read later.
     */
    TriggerDetails(final org.quartz.Trigger trigger, final Scheduler scheduler) {
        super(trigger, isPersistent(scheduler, trigger));

        this.scheduler = scheduler;
    }

    /**
     * Returns false when the job lookup fails; the error is logged rather than thrown, so the
     * trigger can still be built.
     */
    private static boolean isPersistent(final Scheduler scheduler, final org.quartz.Trigger trigger) {
        final JobKey key = trigger.getJobKey();
        boolean isPersistent = false;
        try {
            isPersistent = ServiceScheduler.isPersistent(scheduler.getJobDetail(key));
        }
        catch (final SchedulerException e) {
            LogFactory.getLog(TriggerDetails.class).error("Cannot find Quartz job associated to trigger (" + trigger.getKey() + ")");
        }

        return isPersistent;
    }

    /**
     * Return the current type of the trigger
     *
     *
     * @return the type of the trigger: SIMPLE or CRON
     */
    public Type getType() {
        // Any trigger that is not a Quartz SimpleTrigger is reported as CRON, so only these two
        // types are ever returned.
        if (getTrigger() instanceof org.quartz.SimpleTrigger) {
            return Type.SIMPLE;
        }

        return Type.CRON;
    }

    /**
     * Return the request submission time task
     *
     *
     * @return the submission time of the trigger as Date instance
     */
    public Date getSubmissionTime() {
        final JobDataMap dataMap = getJobDataMap();

        // With no job data the epoch, new Date(0), is returned. If the map exists but holds no
        // SUBMISSION_TIME entry, the result is null.
        return dataMap == null ? new Date(0) : (Date) dataMap.get("SUBMISSION_TIME");
    }

    /**
     * Every accessor that reads job data calls this, so each call queries the scheduler again.
     * Returns null when the job is not found or the lookup fails.
     */
    private JobDataMap getJobDataMap() {
        try {
            final JobDetail jobDetails = scheduler.getJobDetail(getTrigger().getJobKey());

            return jobDetails != null ? jobDetails.getJobDataMap() : null;
        }
        catch (final SchedulerException e) {
            getLog().warn("Cannot get the JobDetails of trigger (" + this + ")", e);

            return null;
        }
    }

    /**
     * Return the trigger's service URI
     *
     *
     * @return a String containing the triggered service
     */
    public String getServiceURI() {
        final JobDataMap dataMap = getJobDataMap();

        return dataMap == null ? null : dataMap.getString("SERVICE_URI");
    }

    /**
     * Return the trigger's service SDF
     *
     *
     * @return a String containing the triggered service's SDF
     */
    public String getServiceSdf() {
        final JobDataMap dataMap = getJobDataMap();

        return dataMap == null ? null : dataMap.getString("SERVICE_SDF");
    }

    /**
     * Return the user that created the trigger
     *
     *
     * @return a User object
     */
    public User getUser() {
        final JobDataMap dataMap = getJobDataMap();

        // With no job data this returns a User with an empty name, never null. A map without a
        // USER entry still yields null.
        return dataMap == null ? new User("") : (User) dataMap.get("USER");
    }

    /**
     * Return the current {@link State} of the trigger
     *
     *
     * @return the trigger's State
     */
    public State getState() {
        try {
            final org.quartz.Trigger.TriggerState state = scheduler.getTriggerState(getTrigger().getKey());

            // This relies on State repeating Quartz's TriggerState constant names exactly.
            // Renaming or removing one of them makes valueOf throw IllegalArgumentException.
            // UNKNOWN has no Quartz counterpart and is only used when the scheduler call fails.
            return State.valueOf(state.name());
        }
        catch (final SchedulerException e) {
            getLog().warn("Cannot get the state of trigger (" + getGroup() + "." + getId() + ")", e);
        }

        return State.UNKNOWN;
    }

    /**
     * Return the previous fire time as Date object or null if the
     * trigger was never fired, yet.
     *
     * @return the previous fire time or null if the trigger was never fired,
     *         yet.
     * @see org.quartz.Trigger#getPreviousFireTime()
     */
    @Override
    public Date getPreviousFireTime() {
        return getTrigger().getPreviousFireTime();
    }

    /**
     * Return the number of times that the trigger has been fired or -1 if the
     * information is not available
     *
     *
     * @return the number of times that the trigger has been fired
     */
    public int getTimesTriggered() {
        final JobDataMap dataMap = getJobDataMap();

        // -1 marks that no job data could be read.
        return dataMap == null ? -1 : dataMap.getInt("TIMES_FIRED");
    }

    /**
     * Return the next fire time by this schedule, after the given point in time
     * as Date object or null if the Trigger will not fire in the future.
     *
     * @return the next fire time or null if the Trigger will not fire in the
     *         future.
     * @see org.quartz.Trigger#getNextFireTime()
     */
    @Override
    public Date getNextFireTime() {
        return getTrigger().getNextFireTime();
    }

    /**
     * Return the number of times this trigger will be fired or -1 if the number
     * of repeats is indefinite
     *
     *
     * @return the number of times this trigger will be fired or -1 if the
     *         repeat is indefinite
     */
    @Override
    public int getRepeatCount() {
        if (getType() == Type.SIMPLE) {
            final org.quartz.SimpleTrigger trigger = (org.quartz.SimpleTrigger) getTrigger();
            final int repeatCount = trigger.getRepeatCount();

            // Quartz counts repeats after the first firing, so one is added to get total firings.
            // For example, a Quartz repeat count of 4 means 5 firings. A negative value, which
            // means repeat indefinitely, is passed through unchanged.
            return repeatCount < 0 ? repeatCount : repeatCount + 1;
        }

        // A non-SIMPLE trigger logs an error and returns -1 rather than throwing.
        getLog().error("Cannot call getRepeatCount() method on (" + getType() + ") trigger");

        return -1;
    }

    /**
     * Return the number of seconds elapsed between repeat firings.
     *
     *
     * @return the number of seconds elapsed between repeat firings
     */
    @Override
    public int getRepeatInterval() {
        if (getType() == Type.SIMPLE) {
            final org.quartz.SimpleTrigger trigger = (org.quartz.SimpleTrigger) getTrigger();

            // Quartz holds the interval in milliseconds. Integer division truncates, so 90500 ms
            // becomes 90 seconds.
            return (int) (trigger.getRepeatInterval() / 1000);
        }

        getLog().error("Cannot call getRepeatInterval() method on (" + getType() + ") trigger");

        return 0;
    }

    /**
     * Return the cron expression used to define the schedule
     *
     *
     * @return the cron expression used to define the schedule
     */
    @Override
    public String getCronExpression() {
        // A SIMPLE trigger gets a logged error and null instead of an exception.
        if (getType() == Type.CRON) {
            final org.quartz.CronTrigger trigger = (org.quartz.CronTrigger) getTrigger();

            return trigger.getCronExpression();
        }

        getLog().error("Cannot call getCronExpression() method on (" + getType() + ") trigger");

        return null;
    }

    /**
     * Get the expression summary.
     *
     *
     * @return the expression summary
     * @see org.quartz.CronTrigger#getExpressionSummary()
     * @see org.quartz.impl.triggers.CronTriggerImpl#getExpressionSummary()
     */
    @Override
    public String getExpressionSummary() {
        if (getType() == Type.CRON) {
            final org.quartz.CronTrigger trigger = (org.quartz.CronTrigger) getTrigger();

            return trigger.getExpressionSummary();
        }

        getLog().error("Cannot call getExpressionSummary() method on (" + getType() + ") trigger");

        return null;
    }

    /**
     * Builds the XML representation of the trigger.
     *
     * @return the ef:trigger element
     */
    public Node toNode() {
        // Each call builds a new document, and the returned node is that document's root element.
        final Document document = Utils.locate(DocParser.class).newDocument();
        final Element node = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:trigger");
        document.appendChild(node);
        node.setAttribute("type", getType().toString());
        node.setAttribute("id", getId());
        node.setAttribute("group", getGroup());
        // The attribute is written only for system triggers, so its absence means a user trigger.
        if (isSystemTrigger()) {
            node.setAttribute("system", "true");
        }

        node.setAttribute("persistent", "" + isPersistent());
        if (!Utils.isVoid(getDescription())) {
            Element child = document.createElement("ef:description");
            child.setTextContent(getDescription());
            node.appendChild(child);
        }

        Element child = document.createElement("ef:state");
        child.setTextContent(getState().name());
        node.appendChild(child);
        child = document.createElement("ef:user");
        child.setTextContent(getUser().getUsername());
        child.setAttribute("loginname", getUser().getLoginName());
        if (!Utils.isVoid(getUser().getDomain())) {
            child.setAttribute("domain", getUser().getDomain());
        }
        node.appendChild(child);
        child = document.createElement("ef:service");
        child.setTextContent(getServiceURI());
        if (!Utils.isVoid(getServiceSdf())) {
            child.setAttribute("sdf", getServiceSdf());
        }
        node.appendChild(child);
        child = document.createElement("ef:priority");
        child.setTextContent(Integer.toString(getPriority()));
        node.appendChild(child);
        child = document.createElement("ef:start-time");
        child.setTextContent(DateFormatter.formatDateAsRFC3339(getStartTime()));
        node.appendChild(child);
        if (getEndTime() != null) {
            child = document.createElement("ef:end-time");
            child.setTextContent(DateFormatter.formatDateAsRFC3339(getEndTime()));
            node.appendChild(child);
        }

        child = document.createElement("ef:misfire-instruction");
        child.setTextContent(getMisfireInstruction().name());
        node.appendChild(child);
        child = document.createElement("ef:submission-time");
        // When no job data is available this prints the epoch, because getSubmissionTime falls
        // back to new Date(0).
        child.setTextContent(DateFormatter.formatDateAsRFC3339(getSubmissionTime()));
        node.appendChild(child);
        if (getPreviousFireTime() != null) {
            child = document.createElement("ef:previous-fire-time");
            child.setTextContent(DateFormatter.formatDateAsRFC3339(getPreviousFireTime()));
            node.appendChild(child);
        }

        if (getNextFireTime() != null) {
            child = document.createElement("ef:next-fire-time");
            child.setTextContent(DateFormatter.formatDateAsRFC3339(getNextFireTime()));
            node.appendChild(child);
        }

        // getType yields only SIMPLE or CRON, so the else branch is always CRON.
        if (getType() == Type.SIMPLE) {
            child = document.createElement("ef:repeat-count");
            child.setTextContent(Integer.toString(getRepeatCount()));
            node.appendChild(child);
            child = document.createElement("ef:repeat-interval");
            child.setTextContent(Integer.toString(getRepeatInterval()));
            node.appendChild(child);
            child = document.createElement("ef:times-triggered");
            child.setTextContent(Integer.toString(getTimesTriggered()));
            node.appendChild(child);
        }
        else {
            assert getType() == Type.CRON;
            child = document.createElement("ef:cron-expression");
            child.setTextContent(getCronExpression());
            node.appendChild(child);
        }

        return node;
    }

    private User getCurrentUser() {
        return ContextUtils.getContext().getUser();
    }

    private void checkAuthorization(final User currentUser) throws UnauthorizedOperationException {
        // A missing current user is rejected outright rather than passed to the ACL check.
        if (currentUser == null) {
            throw new UnauthorizedOperationException("Cannot check authorization to perform the requested operation " +
                    "since it is not possible to retrieve the current user");
        }
        final User owner = getUser();

        // the owner is always allowed, anybody else goes through the ACL check
        if ((owner == null) || !owner.equals(currentUser)) {
            // Non-owners must pass this ACL check on their username with the "execute" action.
            // When the stored owner is null, the check is always applied.
            final ApplyACLInfo applyACLInfo = new ApplyACLInfo(
                                                                "allow-to[applications:admin], allow-to[vdi:admin], admin-only, manage-all-triggers",
                                                                "simple", "allow");
            if (!Utils.locate(AuthorizationManager.class).check(applyACLInfo, currentUser.getUsername(), "execute")) {
                throw new UnauthorizedOperationException("User (" + currentUser + ") attempted to perform an unauthorized operation");
            }
        }
    }

    /**
     * Deletes the trigger. If the current user is not the owner of the
     * trigger, authorization check will be performed.
     *
     *
     * @return true if the trigger has been successfully deleted, false
     *         otherwise
     *
     * @throws UnauthorizedOperationException
     *             if the user has not enough privileges to perform the
     *             operation
     */
    public boolean delete() throws UnauthorizedOperationException {
        // System triggers are refused before authorization, so even a caller who would fail
        // authorization gets false here instead of an exception.
        if (isSystemTrigger()) {
            getLog().error("Cannot delete the trigger (" + this + ") since it is a system trigger");

            return false;
        }

        // Authorization runs outside the try block, so UnauthorizedOperationException reaches the
        // caller while scheduler failures become false.
        checkAuthorization(getCurrentUser());

        try {
            // Quartz deleteJob removes the job together with every trigger attached to it, not
            // only this one.
            scheduler.deleteJob(getTrigger().getJobKey());
        }
        catch (final Exception e) {
            getLog().error("Cannot delete the trigger (" + this + ")", e);

            return false;
        }

        return true;
    }

    /**
     * Pause the trigger. If the current user is not the owner of the
     * trigger, authorization check will be performed.
     *
     *
     * @return true if the trigger has been successfully paused, false otherwise
     *
     * @throws UnauthorizedOperationException
     *             if the user has not enough privileges to perform the
     *             operation
     */
    public boolean pause() throws UnauthorizedOperationException {
        checkAuthorization(getCurrentUser());

        try {
            // Pausing by job key pauses every trigger of the job.
            scheduler.pauseJob(getTrigger().getJobKey());
        }
        catch (final Exception e) {
            getLog().error("Cannot pause the trigger (" + this + ")", e);

            return false;
        }

        return true;
    }

    /**
     * Resumes the trigger. If the current user is not the owner of the
     * trigger, authorization check will be performed.
     *
     *
     * @return true if the trigger has been successfully resumed, false
     *         otherwise
     *
     * @throws UnauthorizedOperationException
     *             if the user has not enough privileges to perform the
     *             operation
     */
    public boolean resume() throws UnauthorizedOperationException {
        checkAuthorization(getCurrentUser());

        try {
            // Resuming by job key resumes every trigger of the job.
            scheduler.resumeJob(getTrigger().getJobKey());
        }
        catch (final Exception e) {
            getLog().error("Cannot resume the trigger (" + this + ")", e);

            return false;
        }

        return true;
    }
}
