package com.raldanor.scheduler;

import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.utils.Key;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An helper class to create {@link Trigger triggers}.<br/>
 * Triggers can be directly specified as XML, refer to
 * {@link SchedulerManager} for details on the XML schema definition of
 * triggers.<br/>
 * The {@link TriggerBuilder} class can be used to build triggers
 * programmatically;<br/>
 * An instance of {@link TriggerBuilder} can be obtained in two ways:
 * <ul>
 * <li>Using {@link #newCronTrigger()} to obtain a {@link TriggerBuilder} for
 * building a {@link Trigger} of type "cron";</li>
 * <li>Using {@link #newSimpleTrigger()} to obtain a {@link TriggerBuilder} for
 * building a {@link Trigger} of type "simple";</li>
 * </ul>
 * 
 * A simple trigger will be fired at a given Instant in time, and optionally
 * repeated at a specific interval.
 */
public final class TriggerBuilder
{
    // Private XML constants
    private static final String EF_CRON_EXPRESSION = "ef:cron-expression";
    private static final String EF_REPEAT_INTERVAL = "ef:repeat-interval";
    private static final String EF_REPEAT_COUNT = "ef:repeat-count";
    private static final String EF_REPEAT_FOREVER = "ef:repeat-forever";
    private static final String EF_MISFIRE_INSTRUCTION = "ef:misfire-instruction";
    private static final String EF_END_TIME = "ef:end-time";
    private static final String EF_START_TIME_SECONDS_IN_FUTURE = "ef:start-time-seconds-in-future";
    private static final String EF_START_TIME = "ef:start-time";
    private static final String EF_PRIORITY = "ef:priority";
    private static final String EF_DESCRIPTION = "ef:description";
    // Constants used in the trigger group
    public static final String DEFAULT_GROUP = "RaldaNor";
    // Name of the root element for defining triggers in an XML file
    public static final String EF_TRIGGER = "ef:trigger";

    /**
     * Trigger behavior on duplicated trigger.
     */
    public enum OnDuplicateBehavior
    {
        /**
         * Raise an error. This is the default behavior.
         */
        FAIL,
        /**
         * Replace any existing trigger.
         */
        REPLACE,
        /**
         * Do not perform any operation on the scheduler.
         */
        IGNORE,
    }

    /**
     * Enumeration for some time units, supported when setting the repeat
     * interval. It allows the end developer to specify the interval in more
     * useful units than seconds.
     */
    public enum TimeUnit
    {
        /**
         * Time interval in seconds.
         */
        SECONDS,
        /**
         * Time interval in minutes.
         */
        MINUTES,
        /**
         * Time interval in hours.
         */
        HOURS,
        /**
         * Time interval in days.
         */
        DAYS;

        /**
         * Converts the interval time unit to seconds
         * 
         * @return the time interval in seconds
         */
        public int toSeconds()
        {
            // These are multipliers to seconds: MINUTES 60, HOURS 3600, DAYS 86400. The default
            // branch can be reached only if a constant is added without a case here.
            switch (this) {
                case SECONDS :
                    return 1;
                case MINUTES :
                    return 60;
                case HOURS :
                    return 60 * 60;
                case DAYS :
                    return 24 * 60 * 60;
                default :
                    throw new IllegalArgumentException();
            }
        }
    }

    // The log object
    protected Log getLog()
    {

        // The logger is looked up on every call, keyed by the runtime class.
        return LogFactory.getLog(this.getClass());
    }

    /**
     * The trigger name
     */
    private String name = Key.createUniqueName(null);

    /**
     * The trigger group
     */
    private String group = DEFAULT_GROUP;

    /**
     * Defines the type of this trigger: invalid, simple, cron or quartz
     */
    private enum TriggerType
    {
        /**
         * A placeholder for an invalid trigger, used while parsing the XML
         * definition. A trigger still of this type cannot be built by
         * {@link TriggerBuilder#build()}.
         */
        INVALID,
        /**
         * Simple trigger
         */
        SIMPLE,
        /**
         * Cron trigger
         */
        CRON,
        /**
         * Quartz API based trigger. This is used when {@link Trigger} objects
         * are built from low level quartz triggers.
         */
        QUARTZ;
    }

    /**
     * <p>
     * The trigger type
     * </p>
     */
    private TriggerType type;

    /**
     * The trigger interval in seconds
     */
    private int interval = 0;

    /**
     * The repeat count: -1 = infinite, n = n+1 repeats
     */
    private int repeatCount = 0;

    /**
     * If the trigger is persistent
     */
    private boolean persistent = false;

    /**
     * Trigger action when a new submission of a trigger with the same name and
     * group is performed.
     */
    private OnDuplicateBehavior onDuplicateBehavior = OnDuplicateBehavior.FAIL;

    /**
     * The action to be performed when a misfire occurs, by default a smart
     * policy is used.
     */
    private Trigger.MisfireIstruction misfireInstruction = Trigger.MisfireIstruction.SMART_POLICY;

    /**
     * The trigger cron expression
     */
    private CronExpression cronExpression;

    /**
     * The Quartz trigger, in case the trigger is converted from Quartz classes
     * to the RaldaNor Scheduler API.
     */
    private org.quartz.Trigger quartzTrigger;

    /**
     * If a problem occurs during parsing, an instance of
     * {@link InvalidTriggerExcepion} is stored here so that an error is
     * raised when {@link #build()} is invoked. Initially it is null.
     */
    private InvalidTriggerExcepion delayedTriggerException;

    /**
     * The Quartz builder accumulates identity, description, priority and the start and end times
     * as they are set. The schedule is attached only in build(), once the type-specific settings
     * are known.
     */
    private final org.quartz.TriggerBuilder<org.quartz.Trigger> builder;
    /**
     * This is fixed at construction and selects the "(SYSTEM)" or "(USER)" group prefix on every
     * identity change.
     */
    private final boolean isSystem;

    /*
     * Private utility functions
     */
    OnDuplicateBehavior parseOnDuplicate(String onDuplicate)
    {
        // An absent attribute reaches here as an empty string, because DOM getAttribute returns ""
        // rather than null, and it maps to FAIL. Matching ignores case, so "replace" and "REPLACE"
        // are both accepted.
        if (Utils.isVoid(onDuplicate) //
                || onDuplicate.equalsIgnoreCase(OnDuplicateBehavior.FAIL.name())) {
            return OnDuplicateBehavior.FAIL;
        }
        else if (onDuplicate.equalsIgnoreCase(OnDuplicateBehavior.IGNORE
                .name())) {
            return OnDuplicateBehavior.IGNORE;
        }
        else if (onDuplicate.equalsIgnoreCase(OnDuplicateBehavior.REPLACE
                .name())) {
            return OnDuplicateBehavior.REPLACE;
        }
        else {
            // Null tells the caller the value is unrecognised. The constructor turns it into a
            // delayed error.
            return null;
        }
    }

    /**
     * Initializes a trigger builder with default values, type as specified as
     * first parameter
     * 
     * @param type
     *            The trigger type
     */
    private TriggerBuilder(TriggerType type, boolean isSystem)
    {

        this.type = type;
        this.builder = org.quartz.TriggerBuilder.newTrigger();
        this.isSystem = isSystem;
        // isSystem must already be assigned on the line above, because withIdentityReal picks the
        // group prefix from it. The name comes from the field initializer, which Java runs before
        // this constructor body.
        withIdentityReal(this.name, DEFAULT_GROUP);
    }

    /**
     * Initializes a new trigger based on the specified trigger definition
     * encoded as part of an XML node. Errors are stored and raised when
     * {@link #build()} is invoked.
     * 
     * @param triggerElement
     *            The trigger XML node
     */
    private TriggerBuilder(Element triggerElement, boolean isSystem)
    {
        // The type stays INVALID until the whole element has been read, and is replaced only at
        // the end. Every early return below therefore leaves a builder that build() rejects. For
        // the same reason, parsing calls the *Real setters, which skip the type check, and tests
        // actualType itself.
        this(TriggerType.INVALID, isSystem);

        // Check element name
        String value = triggerElement.getTagName();
        // DOM getTagName returns the qualified name, so the element must carry the literal "ef:"
        // prefix. The same element under another prefix is rejected.
        if (!value.equals(EF_TRIGGER)) {
            String msg = "Invalid element: expected (" + EF_TRIGGER
                    + "), was (" + value + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
            return;
        }

        // Read trigger type attribute from the root node, supported
        // types are simple, cron
        TriggerType actualType;
        value = triggerElement.getAttribute("type");
        // When the attribute is absent, getAttribute returns "", so a missing type falls back to
        // simple. Explicit values are matched ignoring case.
        if (Utils.isVoid(value)) {
            // If no type specified, use simple as default one
            getLog().info(
                    "Unspecified trigger type, falling back to (simple) type");
            actualType = TriggerType.SIMPLE;
        }
        else if (value.equalsIgnoreCase("simple")) {
            actualType = TriggerType.SIMPLE;
        }
        else if (value.equalsIgnoreCase("cron")) {
            actualType = TriggerType.CRON;
        }
        else {
            String msg = "Invalid trigger type: expected (simple) or (cron),"
                    + " was (" + value + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
            return;
        }

        // Read optional trigger id attribute
        value = triggerElement.getAttribute("id");
        // The type is still INVALID at this point. withId does not check the type, so it can be
        // used here.
        if (!Utils.isVoid(value)) {
            /*
             * Even if this API may seem not correct, it is OK since we still
             * did not set the trigger type and the id is a trigger property
             * independent from the type
             */
            withId(value);
        }

        // Read optional trigger group attribute
        value = triggerElement.getAttribute("group");
        if (!Utils.isVoid(value)) {
            /*
             * Even if this API may seem not correct, it is OK since we still
             * did not set the trigger type and the group is a trigger property
             * independent from the type
             */
            withGroup(value);
        }

        OnDuplicateBehavior onduplicate;
        // System triggers always use FAIL. An onDuplicate attribute on them is only warned about,
        // and never rejects the trigger.
        if (isSystem && triggerElement.hasAttribute("onDuplicate")) {
            getLog().warn(
                    "You cannot specify the (onDuplicate) attribute in a "
                            + "system trigger, ignoring the value.");
            onduplicate = OnDuplicateBehavior.FAIL;
        }
        else {
            // Read ON Duplicate Behavior attribute
            value = triggerElement.getAttribute("onDuplicate");
            onduplicate = parseOnDuplicate(value);
            if (onduplicate == null) {
                String msg = "Invalid onDuplicate attribute value (" + value
                        + ") for trigger";
                getLog().error(msg);
                this.delayedTriggerException = new InvalidTriggerExcepion(msg);
                return;
            }
        }

        // Set on duplicate behavior
        onDuplicate(onduplicate);

        // Read the optional persistent attribute, false by default
        boolean isPersistent = XMLUtils.getAttributeAsBoolean(triggerElement,
                "persistent", false, getLog());
        if (isPersistent) {
            markAsPersistent();
        }

        // Parse sub-elements, stopping at the first error
        Node xNodeChild;
        NodeList children = triggerElement.getChildNodes();
        // Setters such as withDescription, startAt or withCronExpressionReal record an error
        // without returning. Testing the delayed exception here makes the loop stop at the first
        // error, so that error is the one build() reports.
        for (int i = 0; (i < children.getLength())
                && (this.delayedTriggerException == null); i++) {
            xNodeChild = children.item(i);
            // We parse only on Element nodes
            if (xNodeChild.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element element = (Element) xNodeChild;
            // Retrieve tag name and check if it is a supported one
            value = element.getTagName();
            if (value.equals(EF_DESCRIPTION)) {
                value = element.getTextContent();
                withDescription(value);
            }
            else if (value.equals(EF_PRIORITY)) {
                // Read priority
                value = element.getTextContent();
                int priority;
                try {
                    // Integer.parseInt does not trim, so text with surrounding whitespace, such as
                    // a value on its own indented line, is rejected as invalid.
                    priority = Integer.parseInt(value);
                }
                catch (NumberFormatException nfe) {
                    String msg = "Invalid (" + EF_PRIORITY + ") value (" + value
                            + ") for trigger";
                    getLog().error(msg, nfe);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg, nfe);
                    return;
                }
                // Set priority
                withPriority(priority);
            }
            else if (value.equals(EF_START_TIME)) {
                // Read start-time property
                value = element.getTextContent();
                Date d;
                try {
                    d = DateFormatter.parseDateAsRFC3339(value);
                }
                catch (ParseException e) {
                    String msg = "Invalid (" + EF_START_TIME + ") value (" + value
                            + ") for trigger";
                    getLog().error(msg, e);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg, e);
                    return;
                }
                // Set start time
                startAt(d);
            }
            else if (value.equals(EF_START_TIME_SECONDS_IN_FUTURE)) {
                // Read start-time property
                value = element.getTextContent();
                int seconds;
                try {
                    seconds = Integer.parseInt(value);
                }
                catch (NumberFormatException nfe) {
                    String msg = "Invalid (" + EF_START_TIME_SECONDS_IN_FUTURE + ") value ("
                            + value + ") for trigger";
                    getLog().error(msg, nfe);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg, nfe);
                    return;
                }
                // Zero is accepted and means the current time.
                if (seconds < 0) {
                    String msg = "Invalid (" + EF_START_TIME_SECONDS_IN_FUTURE + ") value ("
                            + seconds + ") for trigger";
                    getLog().error(msg);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg);
                    return;
                }

                // Calculate date in the future from current time
                Calendar now = Calendar.getInstance();
                now.add(Calendar.SECOND, seconds);
                // Set start time
                startAt(now.getTime());
            }
            else if (value.equals(EF_END_TIME)) {
                // Read end-time property
                value = element.getTextContent();
                Date d;
                try {
                    d = DateFormatter.parseDateAsRFC3339(value);
                }
                catch (ParseException e) {
                    String msg = "Invalid (" + EF_END_TIME + ") value (" + value
                            + ") for trigger";
                    getLog().error(msg, e);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg, e);
                    return;
                }
                // Set the end time
                endAt(d);

            }
            else if (value.equals(EF_MISFIRE_INSTRUCTION)) {
                // Read the misfire instruction
                value = element.getTextContent();
                try {
                    // Enum valueOf is case-sensitive and does not trim, so the text must match a
                    // MisfireIstruction constant name exactly, unlike the case-insensitive type
                    // attribute.
                    Trigger.MisfireIstruction mi = Trigger.MisfireIstruction.valueOf(value);
                    // Set the misfire instruction
                    withMisfireHandlingInstruction(mi);
                }
                catch (IllegalArgumentException e) {
                    String msg = "Invalid (" + EF_MISFIRE_INSTRUCTION + ") value (" + value
                            + ") for trigger";
                    getLog().error(msg, e);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg, e);
                    return;
                }
            }
            else if (value.equals(EF_REPEAT_FOREVER)) {
                // Only simple triggers can define repeat count
                if (actualType != TriggerType.SIMPLE) {
                    String msg = "Invalid sub-element (" + EF_REPEAT_FOREVER
                            + ") for triggers of type ("
                            + actualType.toString().toLowerCase() + ")";
                    getLog().error(msg);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg);
                    return;
                }

                // Set repeat count to be the infinite value
                repeatForeverReal();
            }
            else if (value.equals(EF_REPEAT_COUNT)) {
                // Only simple triggers can define repeat count
                if (actualType != TriggerType.SIMPLE) {
                    String msg = "Invalid sub-element (" + EF_REPEAT_COUNT
                            + ") for triggers of type ("
                            + actualType.toString().toLowerCase() + ")";
                    getLog().error(msg);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg);
                    return;
                }

                // Read repeat count property
                value = element.getTextContent();
                int count;
                try {
                    count = Integer.parseInt(value);
                }
                catch (NumberFormatException nfe) {
                    String msg = "Invalid (" + EF_REPEAT_COUNT + ") value (" + value
                            + ") for trigger";
                    getLog().error(msg, nfe);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg, nfe);
                    return;
                }

                // Validate count
                if (count <= 0) {
                    String msg = "Invalid (" + EF_REPEAT_COUNT + ") value (" + count
                            + ") for trigger";
                    getLog().error(msg);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg);
                    return;
                }
                // Set repeat count
                withRepeatCountReal(count);
            }
            else if (value.equals(EF_REPEAT_INTERVAL)) {
                // Only simple triggers can define repeat interval
                if (actualType != TriggerType.SIMPLE) {
                    String msg = "Invalid sub-element (" + EF_REPEAT_INTERVAL
                            + ") for triggers of type ("
                            + actualType.toString().toLowerCase() + ")";
                    getLog().error(msg);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg);
                    return;
                }

                // Read unit attribute
                value = element.getAttribute("unit");
                TimeUnit unit;
                // If no unit specified, use seconds by default
                if (Utils.isVoid(value)) {
                    // The default unit is applied when the attribute is absent or empty. Any given
                    // value must match a TimeUnit constant name exactly, in upper case, for
                    // example "MINUTES".
                    value = TimeUnit.SECONDS.name();
                }

                try {
                    unit = TimeUnit.valueOf(value);
                }
                catch (IllegalArgumentException e) {
                    // No valid value for time unit
                    String msg = "Invalid value (" + value + ") for unit "
                            + "attribute in (" + EF_REPEAT_INTERVAL + ")";
                    getLog().error(msg, e);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg, e);
                    return;
                }

                // Read repeat interval
                value = element.getTextContent();
                int repeatInterval;
                try {
                    repeatInterval = Integer.parseInt(value);
                }
                catch (NumberFormatException nfe) {
                    String msg = "Invalid (" + EF_REPEAT_INTERVAL + ") value (" + value
                            + ") for trigger";
                    getLog().error(msg, nfe);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg, nfe);
                    return;
                }

                // Validate interval
                if (repeatInterval < 0) {
                    String msg = "Invalid (" + EF_REPEAT_INTERVAL + ") value ("
                            + repeatInterval + ") for trigger";
                    getLog().error(msg);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg);
                    return;
                }

                // Set interval
                withRepeatIntervalReal(repeatInterval, unit);
            }
            else if (value.equals(EF_CRON_EXPRESSION)) {
                // Only cron trigger can define cron expression
                if (actualType != TriggerType.CRON) {
                    String msg = "Invalid sub-element (" + EF_CRON_EXPRESSION
                            + ") for triggers of type ("
                            + actualType.toString().toLowerCase() + ")";
                    getLog().error(msg);
                    this.delayedTriggerException = new InvalidTriggerExcepion(
                            msg);
                    return;
                }

                // Read cron expression
                value = element.getTextContent();
                // Set cron expression
                withCronExpressionReal(value);
            }
            else {
                // Unknown sub-element
                getLog().info(
                        "Unknown sub-element (" + value + ") for"
                                + " trigger");
                // Unknown sub-elements are only logged, so a misspelt tag is silently ignored
                // rather than failing the trigger.
                continue;
            }
        }
        // At this point the builder was successfully filled with data from the
        // XML
        this.type = actualType;
    }

    /**
     * Initializes a new trigger based on the specified Quartz trigger
     * 
     * @param trigger
     *            The Quartz trigger
     * @param persistent
     *            If the trigger is persistent
     */
    private TriggerBuilder(org.quartz.Trigger trigger, boolean persistent)
    {
        // Triggers converted from Quartz are never system ones, so the identity given to the inner
        // builder gets the "(USER)" prefix. That identity is then unused, because build() wraps
        // quartzTrigger directly.
        this(TriggerType.QUARTZ, false);
        this.quartzTrigger = trigger;
        this.persistent = persistent;
    }

    /* Static Creators */

    /**
     * Returns a new {@link TriggerBuilder} object used to build Simple
     * triggers. Just a repeat interval is required, other properties can be
     * specified. If you build a {@link Trigger} without specifying a repeat
     * interval you get a trigger for immediate execution.
     * 
     * @return a new {@link TriggerBuilder} object to build Simple triggers.
     */
    public static TriggerBuilder newSimpleTrigger()
    {

        return new TriggerBuilder(TriggerType.SIMPLE, false);
    }

    /**
     * Returns a new {@link TriggerBuilder} object used to build Cron triggers.
     * Just a valid Cron expression is required for building a Cron trigger,
     * other properties can be specified.
     * 
     * @return a new {@link TriggerBuilder} object to build Cron triggers.
     */
    public static TriggerBuilder newCronTrigger()
    {

        return new TriggerBuilder(TriggerType.CRON, false);
    }

    /**
     * Creates a new trigger builder from the specified XML definition
     * 
     * @param triggerNode
     *            The XML <em>ef:trigger</em> node
     * @return The trigger builder
     */
    static TriggerBuilder newTrigger(Element triggerNode)
    {

        // User trigger: the onDuplicate attribute is honoured and the group gets the "(USER)"
        // prefix.
        return new TriggerBuilder(triggerNode, false);
    }

    /**
     * Creates a new system trigger builder from the specified XML definition
     * 
     * @param triggerNode
     *            The XML <em>ef:trigger</em> node
     * @return The trigger builder
     */
    static TriggerBuilder newSystemTrigger(Element triggerNode)
    {

        // System trigger: the group gets the "(SYSTEM)" prefix and duplicates always FAIL.
        return new TriggerBuilder(triggerNode, true);
    }

    /**
     * Converts from internal Quartz representation of triggers to the
     * {@link Trigger} representation of triggers.
     * 
     * @param trigger
     *            The Quartz trigger
     * @param persistent
     *            If the trigger is persistent
     * @return The trigger builder
     */
    static TriggerBuilder newTrigger(org.quartz.Trigger trigger,
            boolean persistent)
    {

        return new TriggerBuilder(trigger, persistent);
    }

    /**
     * Sets the name and group, prefixing the group with the system or user
     * marker.
     * 
     * @param id
     *            The name to assign to this trigger
     * @param group
     *            The group to assign to this trigger
     */
    private void withIdentityReal(String id, String group)
    {
        // The Quartz group always carries a prefix, so system and user triggers with the same
        // group never collide. For example, the default group becomes "(USER)RaldaNor". The name
        // and group fields keep the unprefixed values, so later calls can rebuild the pair.
        if (this.isSystem) {
            // System trigger
            this.builder.withIdentity(id, "(SYSTEM)" + group);
        }
        else {
            // User trigger
            this.builder.withIdentity(id, "(USER)" + group);
        }
    }

    /**
     * Sets the name of the trigger by which it is identified in the scheduler.
     * If none is specified a random unique name is assigned by default.
     * If the specified ID is null or empty, an {@link InvalidTriggerExcepion}
     * is raised by {@link #build()}.
     * 
     * @param id
     *            The name to assign to this trigger
     */
    public TriggerBuilder withId(String id)
    {

        // Check ID
        if (Utils.isVoid(id)) {
            String msg = "Invalid trigger id (" + id + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        else {
            this.name = id;
            // Quartz sets name and group together, so the current group is passed again to keep
            // it.
            withIdentityReal(this.name, this.group);
        }
        return this;
    }

    /**
     * Sets the group of the trigger by which it is identified in the scheduler.
     * If none is specified DEFAULT_GROUP is assigned by default.
     * If the specified group is null or empty, an
     * {@link InvalidTriggerExcepion} is raised by {@link #build()}.
     * 
     * @param group
     *            The group to assign to this trigger
     */
    public TriggerBuilder withGroup(String group)
    {

        // Check group
        if (Utils.isVoid(group)) {
            String msg = "Invalid trigger group (" + group + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        else {
            this.group = group;
            // The current name is passed again for the same reason: Quartz identity is set as a
            // name and group pair.
            withIdentityReal(this.name, this.group);
        }
        return this;
    }

    /**
     * Sets the description given to the <code>Trigger</code> instance by its
     * creator (if any).
     * 
     * @param description
     *            the description for the <code>Trigger</code>
     */
    public TriggerBuilder withDescription(String description)
    {

        this.builder.withDescription(description);
        return this;
    }

    /**
     * Sets the scheduling priority of the trigger.
     * 
     * @param triggerPriority
     *            the priority of the trigger
     */
    public TriggerBuilder withPriority(int triggerPriority)
    {

        this.builder.withPriority(triggerPriority);
        return this;
    }

    /**
     * Sets the time at which the trigger's scheduling should start.
     * If the specified date is null, an {@link InvalidTriggerExcepion} is
     * raised by {@link #build()}.
     * 
     * @param triggerStartTime
     *            the start time at which the trigger should take effect.
     */
    public TriggerBuilder startAt(Date triggerStartTime)
    {

        // A null date is recorded rather than thrown, so that chaining can continue. The failure
        // surfaces in build().
        if (triggerStartTime == null) {
            String msg = "Null trigger start date";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        else {
            this.builder.startAt(triggerStartTime);
        }

        return this;
    }

    /**
     * Sets the trigger start time to the current time.
     */
    public TriggerBuilder startNow()
    {

        // Quartz takes the current time when this is called, not when the trigger is built or
        // scheduled.
        this.builder.startNow();
        return this;
    }

    /**
     * Sets the time at which the trigger will no longer fire - even though it
     * may still have a remaining 'repeatCount' or 'cronExpression' that would
     * predict future firing times.
     * If the specified date is null, an {@link InvalidTriggerExcepion} is
     * raised by {@link #build()}.
     */
    public TriggerBuilder endAt(Date triggerEndTime)
    {

        // As with startAt, a null end date becomes a delayed error instead of an immediate
        // exception.
        if (triggerEndTime == null) {
            String msg = "Null trigger end date";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        else {
            this.builder.endAt(triggerEndTime);
        }

        return this;
    }

    /**
     * Sets the action to take when a <code>Trigger</code> misfires.
     * 
     * @param instruction
     *            the misfire instruction
     */
    public TriggerBuilder withMisfireHandlingInstruction(
            Trigger.MisfireIstruction instruction)
    {

        // A null instruction leaves the previous one, SMART_POLICY by default, in place and only
        // records the error.
        if (instruction == null) {
            String msg = "Null trigger misfire instruction";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        else {
            this.misfireInstruction = instruction;
        }
        return this;
    }

    /**
     * Sets the specified cron expression, without checking the trigger type.
     * If the expression is invalid, an {@link InvalidTriggerExcepion} is
     * raised by {@link #build()}.
     * 
     * @param expression
     *            The cron expression
     */
    private void withCronExpressionReal(String expression)
    {
        // Any exception from the CronExpression constructor, not only a parse failure, is recorded
        // for build(). The previous expression, if there was one, is kept.
        try {
            this.cronExpression = new CronExpression(expression);
        }
        catch (Exception e) {
            String msg = "Invalid trigger cron expression (" + expression
                    + "). " + e.getMessage();
            getLog().error(msg, e);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg, e);
        }
    }

    /**
     * Sets the specified cron expression.
     * 
     * This is the same as invoking
     * {@link TriggerBuilder#withCronExpressionReal(String)} only if the
     * trigger is of type cron; otherwise an {@link InvalidTriggerExcepion} is
     * raised by {@link #build()}.
     * 
     * @param expression
     *            The cron expression
     */
    public TriggerBuilder withCronExpression(String expression)
    {
        /*
         * Check type, we allow to specify the cron expression only if the
         * trigger is of type cron. If this is not the case, we generate an
         * Exception upon build()
         */
        if (this.type == TriggerType.CRON) {
            // Only cron builders accept an expression. Any other type records an error that
            // build() throws.
            withCronExpressionReal(expression);
        }
        else {
            String msg = "Cannot set cron expression for trigger of type ("
                    + this.type + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        return this;
    }

    /**
     * Sets the specified repeat count, without checking the trigger type.
     * If the count is not positive, an {@link InvalidTriggerExcepion} is
     * raised by {@link #build()}.
     * 
     * @param count
     *            The number of times the trigger fires
     */
    private void withRepeatCountReal(int count)
    {
        // Set the repeat count
        if (count > 0) {
            // The count is the total number of firings, while Quartz counts repeats after the
            // first firing, so one is subtracted: a count of 3 is stored as 2, giving the initial
            // firing plus two repeats. A count of 1 stores 0, a single firing.
            this.repeatCount = count - 1;
        }
        else {
            String msg = "Invalid trigger repeat count (" + count + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
    }

    /**
     * Sets the specified repeat count. If the trigger is not of type simple or
     * the count is invalid, an {@link InvalidTriggerExcepion} is raised by
     * {@link #build()}.
     * 
     * @param count
     *            The number of times the trigger fires
     */
    public TriggerBuilder withRepeatCount(int count)
    {
        /*
         * Check type, we allow to specify the repeat count only if the trigger
         * is of type simple. If this is not the case, we generate an Exception
         * upon build()
         */
        if (this.type == TriggerType.SIMPLE) {
            // Only simple builders accept a count. On cron or QUARTZ builders the repeat count is
            // left unchanged.
            withRepeatCountReal(count);
        }
        else {
            String msg = "Cannot set repeat count for trigger of type ("
                    + this.type + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        return this;
    }

    /**
     * Both the unit and the value are checked here because the public overloads forward them
     * unchecked. A zero interval is accepted.
     */
    private void withRepeatIntervalReal(int value, TimeUnit unit)
    {
        // Validate time unit
        if (unit == null) {
            String msg = "Null trigger repeat interval unit";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
            return;
        }
        // Validate the interval in the specified time unit
        if (value < 0) {
            String msg = "Invalid trigger repeat interval value (" + value
                    + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        // Set the interval
        else {
            // The interval is always stored in seconds. For example, 2 HOURS becomes 2 * 3600 =
            // 7200, and 0 in any unit stays 0.
            this.interval = value * unit.toSeconds();
        }
    }

    /**
     * <p>
     * Sets the specified repeat interval. The repeat count will not be
     * changed.
     * </p>
     * <p>
     * If the trigger is not simple or the interval is invalid, an
     * {@link InvalidTriggerExcepion} is raised by {@link #build()}.
     * </p>
     * 
     * @param value
     *            The repeat interval
     * @param unit
     *            The repeat interval unit as specified in this class
     */
    public TriggerBuilder withRepeatInterval(int value, TimeUnit unit)
    {
        /*
         * Check type, we allow to specify the repeat interval only if the
         * trigger is of type simple. If this is not the case, we generate an
         * Exception upon build()
         */
        if (this.type == TriggerType.SIMPLE) {
            // The unit is validated inside withRepeatIntervalReal, so a null unit on a simple
            // builder fails in build().
            withRepeatIntervalReal(value, unit);
        }
        else {
            String msg = "Cannot set repeat interval for trigger of type ("
                    + this.type + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        return this;
    }

    /**
     * <p>
     * Sets the specified repeat interval in seconds. The repeat count will
     * not be changed.
     * </p>
     * <p>
     * If the trigger is not simple or the interval is invalid, an
     * {@link InvalidTriggerExcepion} is raised by {@link #build()}.
     * </p>
     * <p>
     * Note that if you need to specify the repeat interval in an unit different
     * from seconds, you should consider to use
     * {@link #withRepeatInterval(int, TriggerBuilder.TimeUnit)}.
     * </p>
     * 
     * @param value
     *            The repeat interval
     */
    public TriggerBuilder withRepeatInterval(int value)
    {
        /*
         * Check type, we allow to specify the repeat interval only if the
         * trigger is of type simple. If this is not the case, we generate an
         * Exception upon build()
         */
        if (this.type == TriggerType.SIMPLE) {
            // Seconds is the unit of the stored interval, so the value is used unchanged.
            withRepeatIntervalReal(value, TimeUnit.SECONDS);
        }
        else {
            String msg = "Cannot set repeat interval for trigger of type ("
                    + this.type + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        return this;
    }

    /**
     * Sets the trigger to repeat forever.
     * 
     * This is the same as invoking {@link TriggerBuilder#repeatForeverReal()}
     * only if the trigger is of type simple.<br/>
     * If the trigger is not of type simple, an exception in raised when
     * {@link #build()} is invoked.
     * 
     * @return The trigger builder
     */
    public TriggerBuilder repeatForever()
    {
        /*
         * Check type, we allow to specify the repeat count only if the trigger
         * is of type simple. If this is not the case, we generate an Exception
         * upon build()
         */
        if (this.type == TriggerType.SIMPLE) {
            // On a non-simple builder the stored count is left unchanged and the error surfaces in
            // build().
            repeatForeverReal();
        }
        else {
            String msg = "Cannot set repeat count for trigger of type ("
                    + this.type + ")";
            getLog().error(msg);
            this.delayedTriggerException = new InvalidTriggerExcepion(msg);
        }
        return this;
    }

    /**
     * Set the trigger to repeat for ever.
     */
    private void repeatForeverReal()
    {

        /*
         * Set repeat count to be the infinite value
         */
        this.repeatCount = -1;
    }

    /**
     * Marks the trigger as persistent.
     */
    public TriggerBuilder markAsPersistent()
    {
        this.persistent = true;
        return this;
    }

    /**
     * Specifies the behavior when triggers with same name and group are
     * submitted to the scheduler.<br/>
     * See {@link OnDuplicateBehavior} for details on supported behavior and
     * details.
     * 
     * @param behavior
     *            The behavior type
     */
    public TriggerBuilder onDuplicate(OnDuplicateBehavior behavior)
    {
        // The value is stored as given and copied onto the built trigger. The XML path never
        // passes null, because unknown values fail earlier.
        this.onDuplicateBehavior = behavior;
        return this;
    }

    /**
     * Builds the trigger with the specified properties.
     * 
     * @throws InvalidTriggerExcepion
     *             if any error occurred while building the trigger
     */
    public Trigger build() throws InvalidTriggerExcepion
    {

        Trigger result = null;

        // toString shows the type and the Quartz builder, which helps trace which builder a later
        // error belongs to.
        getLog().debug("Building trigger:\n" + toString());

        // We have to raise an exception if any occurred in one of the calls
        // to withXxx() for setting parameters. Such exception is always an
        // exception of type InvalidTriggerExcepion.
        if (this.delayedTriggerException != null) {
            // A single field holds the error, so with programmatic chaining each failing setter
            // overwrites the previous one, and only the last error is thrown. This check must come
            // before the INVALID check so that the specific parse error is the one reported.
            throw this.delayedTriggerException;
        }

        // Prevent building triggers whose XML definition could not be parsed
        if (this.type == TriggerType.INVALID) {
            String msg = "Cannot build the trigger since an error occurred "
                    + "while parsing the <ef:trigger> element,"
                    + " see previous log messages for more details.";
            getLog().error(msg);
            throw new InvalidTriggerExcepion(msg);
        }

        // A QUARTZ builder wraps the given trigger as it is. Identity, schedule and misfire
        // settings on this builder are not applied to it, but the onDuplicate behaviour still is,
        // below.
        if (this.type == TriggerType.QUARTZ) {
            if (this.quartzTrigger instanceof org.quartz.SimpleTrigger) {
                // Create a simple trigger from the Quartz trigger
                result = new SimpleTriggerImpl(
                        (org.quartz.SimpleTrigger) this.quartzTrigger,
                        this.persistent);
            }
            else if (this.quartzTrigger instanceof org.quartz.CronTrigger) {
                // Create a cron trigger from the Quartz trigger
                result = new CronTriggerImpl(
                        (org.quartz.CronTrigger) this.quartzTrigger,
                        this.persistent);
            }
            else {
                // Internal error
                String msg = "Cannot build the trigger since the Quartz "
                        + "trigger is of unsupported type.";
                getLog().error(msg);
                throw new InvalidTriggerExcepion(msg);
            }
        }
        else if (this.type == TriggerType.SIMPLE) {

            // Without a call to withRepeatInterval, the interval stays 0 and the repeat count
            // stays 0, so the trigger fires once.
            SimpleScheduleBuilder schedule = SimpleScheduleBuilder
                    .simpleSchedule();

            if (this.interval != -1) {
                schedule.withIntervalInSeconds(this.interval);
            }

            // Repeat count is always set
            schedule.withRepeatCount(this.repeatCount);

            // DO_NOTHING and FIRE_ONCE_NOW exist only for cron schedules and are rejected here.
            // Every instruction reached through default, SMART_POLICY included, leaves the Quartz
            // builder's own default misfire handling in place.
            switch (this.misfireInstruction) {
                case FIRE_NOW :
                    schedule.withMisfireHandlingInstructionFireNow();
                    break;
                case IGNORE_MISFIRE_POLICY :
                    schedule.withMisfireHandlingInstructionIgnoreMisfires();
                    break;
                case RESCHEDULE_NEXT_WITH_EXISTING_COUNT :
                    schedule.withMisfireHandlingInstructionNextWithExistingCount();
                    break;
                case RESCHEDULE_NEXT_WITH_REMAINING_COUNT :
                    schedule.withMisfireHandlingInstructionNextWithRemainingCount();
                    break;
                case RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT :
                    schedule.withMisfireHandlingInstructionNowWithExistingCount();
                    break;
                case RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT :
                    schedule.withMisfireHandlingInstructionNowWithRemainingCount();
                    break;
                case DO_NOTHING :
                case FIRE_ONCE_NOW :
                    // Give error, invalid instruction for the trigger type
                    String msg = "Invalid misfire instruction ("
                            + this.misfireInstruction
                            + ") for (" + this.type + ") trigger";
                    getLog().error(msg);
                    throw new InvalidTriggerExcepion(msg);
                // SMART_POLICY, the field default, arrives here and sets nothing on the schedule.
                default :
                    break;
            }

            // The schedule is attached to the shared Quartz builder, so the identity, priority and
            // times set earlier all go into this trigger.
            this.builder.withSchedule(schedule);
            // The cast holds because a Quartz builder with a simple schedule produces a
            // SimpleTrigger.
            result = new SimpleTriggerImpl(
                    (org.quartz.SimpleTrigger) this.builder.build(),
                    this.persistent);
        }
        else {

            // Cron expression MUST be valid
            if (this.cronExpression == null) {
                String msg = "Cannot create (" + this.type + ")"
                        + " trigger since the cron expression is null or invalid";
                getLog().error(msg);
                throw new InvalidTriggerExcepion(msg);
            }

            // Set schedule
            CronScheduleBuilder schedule = CronScheduleBuilder
                    .cronSchedule(this.cronExpression);

            // Here it is the other way round: only the three cron-capable instructions are mapped,
            // and the simple-schedule ones fail the build.
            switch (this.misfireInstruction) {
                case IGNORE_MISFIRE_POLICY :
                    schedule.withMisfireHandlingInstructionIgnoreMisfires();
                    break;
                case DO_NOTHING :
                    schedule.withMisfireHandlingInstructionDoNothing();
                    break;
                case FIRE_ONCE_NOW :
                    schedule.withMisfireHandlingInstructionFireAndProceed();
                    break;
                case FIRE_NOW :
                case RESCHEDULE_NEXT_WITH_EXISTING_COUNT :
                case RESCHEDULE_NEXT_WITH_REMAINING_COUNT :
                case RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT :
                case RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT :
                    // Give error, invalid instruction for the trigger type
                    String msg = "Invalid misfire instruction ("
                            + this.misfireInstruction
                            + ") for (" + this.type + ") trigger";
                    getLog().error(msg);
                    throw new InvalidTriggerExcepion(msg);
                // SMART_POLICY arrives here and keeps the Quartz cron default.
                default :
                    break;
            }
            this.builder.withSchedule(schedule);
            // The cast holds because a cron schedule makes the Quartz builder produce a
            // CronTrigger.
            result = new CronTriggerImpl(
                    (org.quartz.CronTrigger) this.builder.build(),
                    this.persistent);
        }

        // The result is never null at this point of the code
        if (result != null) {
            ((TriggerImpl) result)
                    .setOnDuplicateBehavior(this.onDuplicateBehavior);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Trigger type: ").append(this.type);
        sb.append(" - Builder: ").append(this.builder);
        return sb.toString();
    }
}
