package com.raldanor.scheduler;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.scheduler.db.DatabaseException;
import com.raldanor.scheduler.db.DatabaseFactory;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.raldanor.server.services.CallServiceInfo;
import com.raldanor.server.services.ServiceNotFoundException;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Schedules service executions through Quartz. Job groups are prefixed "(SYSTEM)" for file-based
 * triggers and "(USER)" for user triggers. In a cluster, only the node holding the runtime lock
 * performs cleanup and system trigger changes.
 */
public class ServiceScheduler {

    public enum TriggerTypeFilter {
        USER,
        SYSTEM,
        BOTH
    }

    private final PathMatcher triggersDirPathMatcher;
    private StdSchedulerFactory schedulerFactory;
    private SystemTriggerRepository triggerRepository;

    /**
     * Both locks come from the distributed provider, so they are shared across nodes. The startup
     * lock serializes start(). The runtime lock picks the one node that cleans up and schedules or
     * unschedules system triggers.
     */
    private final Lock startupMutex;
    private final Lock runtimeMutex;
    /**
     * Volatile so the unsynchronized first read in getRuntimeLock sees a value set by another
     * thread.
     */
    private volatile boolean hasRuntimeLock = false;

    @Inject
    public ServiceScheduler(DistributedDataStructureProvider ddsp) {
        this.startupMutex = ddsp.getLock("[Startup]" + ServiceScheduler.class.getName());
        this.runtimeMutex = ddsp.getLock("[Runtime]" + ServiceScheduler.class.getName());
        // The glob matches the "triggers" directory directly under the root, and any "triggers"
        // directory at least one level below "plugins". With root /opt/ef, both /opt/ef/triggers
        // and /opt/ef/plugins/a/b/triggers match, but /opt/ef/plugins/triggers does not. The root
        // string is pasted into the glob as is, so glob characters in it are read as pattern
        // syntax.
        this.triggersDirPathMatcher = FileSystems.getDefault()
            .getPathMatcher(String.format("glob:{%1$s,%1$s/plugins/**}/triggers", getEfRoot()));
    }

    private StdSchedulerFactory getSchedulerFactory() throws MissingConfigurationException, SchedulerException {
        // Lazy and unsynchronized. start() holds the startup mutex on its first call, and each
        // later call returns the same factory.
        if (schedulerFactory == null) {
            StdSchedulerFactory ssf = new StdSchedulerFactory();
            // we load the Quartz properties
            getLog().debug("Loading Quartz properties");
            Properties props = ServiceSchedulerConfiguration.getQuartzProperties();
            getLog().debug("Scheduler properties: " + props);
            ssf.initialize(props);
            schedulerFactory = ssf;
            getLog().debug("Quartz StdSchedulerFactory initialized");
        }
        return schedulerFactory;
    }

    private Scheduler getScheduler() throws SchedulerException, MissingConfigurationException {
        return getSchedulerFactory().getScheduler();
    }

    public void start() throws ServiceScheduleException {
        startupMutex.lock();
        try {
            // The database is created only by the runtime lock holder, and before getScheduler, so
            // it exists before the scheduler is built.
            if (ServiceSchedulerConfiguration.getTriggerStoreType() == ServiceSchedulerConfiguration.TriggerStoreType.db
                && getRuntimeLock()) {
                createDatabase();
            }
            Scheduler scheduler = getScheduler();
            // Only the runtime lock holder deletes old-style and transient jobs, so other nodes
            // leave the stored jobs alone.
            if (getRuntimeLock()) {
                getLog().info("Remove old triggers");
                removeOldStyleTriggers(scheduler);
                getLog().info("Remove transient triggers");
                removeTransientTriggers(scheduler);
            }
            getLog().info("Setting up system triggers repository.");
            // System triggers are loaded after the unreadable ones were deleted above, which lets
            // removed system triggers be rescheduled from their files.
            this.triggerRepository = new SystemTriggerRepository(this, getTriggersDirectories());
            this.triggerRepository.setupSystemTriggers(); // schedule existing SystemTriggers

            getLog().debug(String.format("Starting Scheduler after %d seconds.",
                ServiceSchedulerConfiguration.getInitDelaySecs()));
            /*
             * Start the Scheduler execution after a given delay in seconds. This postpones the execution of the
             * scheduled tasks.
             */
            scheduler.startDelayed(ServiceSchedulerConfiguration.getInitDelaySecs());
            // Watching starts only after the scheduler has started, so file changes are handled
            // against a running scheduler.
            this.triggerRepository.startWatching();
        } catch (SchedulerException se) {
            throw new ServiceScheduleException("Error starting the ServiceScheduler", se);
        } catch (IOException e) {
            throw new ServiceScheduleException("Error starting the system trigger repository watcher", e);
        } catch (MissingConfigurationException e) {
            throw new ServiceScheduleException("Configuration error", e);
        } catch (DatabaseException e) {
            throw new ServiceScheduleException("Error setting up the Database", e);
        } catch (SQLException e) {
            throw new ServiceScheduleException("Error initializing the Database."
                + "Please check the connection to given Database URL and the DB admin user's "
                + "credentials", e);
        } catch (Exception e) {
            throw new ServiceScheduleException("Error initializing the ServiceScheduler", e);

        } finally {
            // Released even on failure, so other nodes are not blocked from starting.
            startupMutex.unlock();
        }
    }

    /**
     * Tries to acquire the runtime lock without blocking, unless it has already been acquired.
     */
    private boolean getRuntimeLock() {
        // Double-checked on the volatile flag: once true it is never reset, so later calls skip
        // the monitor. tryLock never blocks, so a node that loses returns false now and tries
        // again on each later call.
        if (!this.hasRuntimeLock) {
            // The monitor makes sure only one local thread calls tryLock and sets the flag.
            synchronized (this.runtimeMutex) {
                if (!this.hasRuntimeLock && this.runtimeMutex.tryLock()) {
                    getLog().info("Acquired runtime mutex lock.");
                    this.hasRuntimeLock = true;
                }
            }
        }
        return this.hasRuntimeLock;
    }

    private void createDatabase() throws IOException, SQLException, DatabaseException, MissingConfigurationException {
        getLog().debug("Initializing triggers Database");
        DatabaseFactory.getDatabase().create();
        getLog().debug("Triggers Database initialized");
    }

    public void shutdown() {
        try {
            // Stopped first so file changes cannot schedule into a scheduler that is shutting
            // down.
            this.triggerRepository.stopWatching();
            getLog().info("Shutting down the ServiceScheduler, waiting for jobs to complete...");
            // shutdown'ed Scheduler cannot be restarted.
            getScheduler().shutdown(true); // wait jobs to complete
            getLog().info("ServiceScheduler is down");
        } catch (SchedulerException se) {
            getLog().error("Error shutting down the ServiceScheduler", se);
        } catch (MissingConfigurationException e) {
            getLog().error("Error with the configuration shutting down the ServiceScheduler", e);
        }
        // Runs even if the scheduler shutdown above failed, because those errors are only logged.
        if (ServiceSchedulerConfiguration.getTriggerStoreType() == ServiceSchedulerConfiguration.TriggerStoreType.db) {
            getLog().debug("Unregistering Trigger Database Driver");
            try {
                DatabaseFactory.getDatabase().unregisterDriver();
                getLog().debug("Triggers Database unregistered");
            } catch (SQLException | DatabaseException e) {
                getLog().error("Error unregistering the Database.", e);
            } catch (MissingConfigurationException e) {
                getLog().error("Error with the configuration shutting down the Database", e);
            }
        }
    }


    // -- ========================================================================================================= --
    // --   U T I L I T I E S                                                                                       --
    // -- ========================================================================================================= --
    private static User getCurrentUser() {
        return ContextUtils.getContext().getUser();
    }

    private static void checkAuthorization(User currentUser, User triggerOwner)
        throws UnauthorizedOperationException {
        // A missing current user or missing owner is treated as unauthorized rather than allowed.
        if (currentUser == null) {
            throw new UnauthorizedOperationException(
                "Cannot check authorization to perform the requested operation since it is not possible "
                    + "to retrieve the current user");
        }
        if (triggerOwner == null) {
            throw new UnauthorizedOperationException(
                "Cannot check authorization to perform the requested operation since it is not possible "
                    + "to retrieve the trigger owner");
        }

        // An owner always has access to their own trigger. Anyone else needs the admin or
        // trigger-management ACL, checked for "read".
        if (triggerOwner.equals(currentUser)) {
            return;
        }

        ApplyACLInfo applyACLInfo = new ApplyACLInfo(
            "allow-to[applications:admin], allow-to[vdi:admin], admin-only, view-all-triggers, manage-all-triggers",
            "simple", "allow");
        if (!Utils.locate(AuthorizationManager.class).check(applyACLInfo, currentUser.getUsername(), "read")) {
            throw new UnauthorizedOperationException(
                String.format("User: %s attempted to perform an unauthorized operation", currentUser));
        }
    }

    // -- ========================================================================================================= --
    // --   T R I G G E R S   R E T R I E V A L                                                                     --
    // -- ========================================================================================================= --
    public TriggerDetails getTrigger(String id, String group, boolean isSystem)
        throws UnauthorizedOperationException {
        if (group == null) {
            throw new IllegalArgumentException("group cannot be null");
        }
        // Stored groups carry a "(SYSTEM)" or "(USER)" prefix. Group "reports" as a user trigger
        // becomes "(USER)reports".
        String realGroup = (isSystem ? "(SYSTEM)" : "(USER)") + group;
        TriggerKey key = new TriggerKey(id, realGroup);
        Scheduler sc;
        org.quartz.Trigger tr;
        try {
            sc = getScheduler();
            tr = sc.getTrigger(key);
        } catch (Exception e) {
            getLog().error(String.format("Exception retrieving trigger %s.%s", group, id), e);
            // Lookup errors and missing triggers both return null. Only an authorization failure
            // throws.
            return null;
        }

        if (tr == null) {
            getLog().info(String.format("Cannot get the trigger %s.%s", group, id));
            return null;
        }
        TriggerDetails result = new TriggerDetails(tr, sc);
        checkAuthorization(getCurrentUser(), result.getUser());
        return result;
    }

    private List<TriggerDetails> getTriggersReal(User user, TriggerTypeFilter filter) {
        GroupMatcher<TriggerKey> matcher = null;
        switch (filter) {
            case SYSTEM:
                matcher = GroupMatcher.<TriggerKey>triggerGroupStartsWith("(SYSTEM)");
                break;
            case USER:
                matcher = GroupMatcher.<TriggerKey>triggerGroupStartsWith("(USER)");
                break;
            case BOTH:
                // "(" is the shared first character of both prefixes, so it selects both kinds.
                matcher = GroupMatcher.<TriggerKey>triggerGroupStartsWith("(");
                break;
            default:
                // do nothing
        }
        List<TriggerDetails> result = new ArrayList<>();
        Scheduler sc;
        Set<TriggerKey> keys;
        try {
            sc = getScheduler();
            keys = getScheduler().getTriggerKeys(matcher);
            getLog().debug(String.format("Retrieved %d triggers from the scheduler.", keys.size()));
        } catch (Exception e) {
            getLog().error("Error getting the list of triggers", e);
            return result;
        }

        org.quartz.Trigger tr;
        JobDetail jobDetail;
        // we get the current user to filter out from the list of triggers the ones
        // that do not belong to the current user. This must be done here because
        // one fundamental piece of information (the owner) is stored by Quartz in
        // the job data map
        User triggerOwner;
        User currentUser = getCurrentUser();
        for (TriggerKey k : keys) {
            try {
                tr = sc.getTrigger(k);
                jobDetail = sc.getJobDetail(tr.getJobKey());
                // The owner lives only in the job data map under "USER", so each job detail must
                // be loaded to filter by owner.
                triggerOwner = (User) jobDetail.getJobDataMap().get("USER");
                try {
                    // checking authorization
                    checkAuthorization(currentUser, triggerOwner);
                    // Skipping triggers not belonging to the requested user
                    if (user == null || user.equals(triggerOwner)) {
                        result.add(new TriggerDetails(tr, sc));
                        getLog().debug("Adding trigger " + k);
                    } else {
                        getLog().debug(String
                            .format("Skipping trigger: %s, current user: %s does not match trigger user: %s", k, user,
                                triggerOwner));
                    }
                } catch (UnauthorizedOperationException e) {
                    // trigger not matching the user criteria: ignoring
                }
            } catch (SchedulerException e) {
                getLog().info(String.format("Cannot get the trigger: %s, ignoring.", k));
            }
        }

        return result;
    }

    public List<TriggerDetails> getTriggers(User user, TriggerTypeFilter filter) {
        // Rejected because a null user would mean "all owners" in getTriggersReal.
        if (user == null) {
            getLog().error("User (null)");
            throw new IllegalArgumentException("User (null)");
        }
        return getTriggersReal(user, filter);
    }

    public List<TriggerDetails> getTriggers(TriggerTypeFilter filter) {
        return getTriggersReal(null, filter);
    }

    /** Returns all the triggers directories in the tree **/
    @VisibleForTesting
    List<File> getTriggersDirectories() throws IOException {
        // Walked paths keep the root string as given, so they line up with the glob built from the
        // same getEfRoot() value. The try-with-resources closes the directory stream that
        // Files.walk opens.
        try (Stream<Path> paths = Files.walk(Paths.get(getEfRoot()))) {
            return paths.filter(path -> Files.isDirectory(path) && triggersDirPathMatcher.matches(path))
                .map(path -> path.toFile())
                .collect(Collectors.toList());
        }
    }

    /**
     * Package-private so tests can point the scheduler at another root.
     */
    String getEfRoot() {
        return Utils.getEfRoot();
    }

    // -- ========================================================================================================= --
    // --   S T A R T U P                                                                                           --
    // -- ========================================================================================================= --

    /**
     * Removes all transient triggers in the scheduler. Transient triggers are those whose associated job is
     * marked with the IS_PERSISTENT job data flag set to false.
     * @param scheduler Remove the triggers in this scheduler.
     */
    @VisibleForTesting
    void removeTransientTriggers(Scheduler scheduler) {
        Set<JobKey> jobKeys = getAllJobKeys(scheduler);
        for (JobKey jobKey : jobKeys) {
            try {
                JobDetail job = scheduler.getJobDetail(jobKey);
                // A null detail, such as a job removed in the meantime, counts as transient. The
                // delete then just finds nothing.
                if (!isPersistent(job)) {
                    getLog().debug("Removing transient trigger " + jobKey);
                    scheduler.deleteJob(jobKey);
                }
            } catch (SchedulerException e) {
                // A job whose stored data cannot be deserialized cannot be read, so it is deleted
                // directly by key instead.
                if (isUnreadableJobData(e)) {
                    removeUnreadableTrigger(scheduler, jobKey, e);
                } else {
                    getLog().error("Error getting or removing the trigger " + jobKey);
                }
            }
        }

    }

    /**
     * Evaluates whether the given throwable means that the job data could not be deserialized during reading.
     * <p>
     * These errors prevent retrieving and removing the job key.
     */
    static boolean isUnreadableJobData(Throwable exception) {
        // Walks the whole cause chain, because the deserialization error usually arrives wrapped
        // in Quartz exceptions.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof ClassNotFoundException
                || cause instanceof NoClassDefFoundError
                || cause instanceof ObjectStreamException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the trigger with data, which cannot be deserialized, identified by the given job key. System triggers
     * associated with that job key will be rescheduled later from their trigger files, whereas non-system triggers
     * must be recreated by their owner.
     */
    private void removeUnreadableTrigger(Scheduler scheduler, JobKey jobKey, SchedulerException cause) {
        try {
            scheduler.deleteJob(jobKey);
            // System jobs can be deleted safely here because start() later recreates them from
            // their trigger files.
            if (jobKey.getGroup().startsWith("(SYSTEM)")) {
                getLog().warn(String.format(
                    "Removed system trigger: %s whose stored data could not be deserialized: %s. "
                        + "It will be rescheduled from its trigger file.",
                    jobKey,
                    cause.getMessage()));
            } else {
                getLog().error(String.format(
                    "Removed trigger: %s whose stored data could not be deserialized: %s. "
                        + "The trigger cannot be recovered: it must be recreated by its owner.",
                    jobKey,
                    cause.getMessage()));
            }
        } catch (SchedulerException e) {
            getLog().error("Error removing the unreadable trigger " + jobKey, e);
        }
    }

    /**
     * Remove old style triggers (those in the `[` group)
     * @param scheduler scheduler
     */
    private void removeOldStyleTriggers(Scheduler scheduler) {
        try {
            // Current groups start with "(", so "[" only selects jobs in the older group naming.
            Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.<JobKey>jobGroupStartsWith("["));
            // and delete them all
            if (null != jobKeys && !jobKeys.isEmpty()) {
                scheduler.deleteJobs(new ArrayList<>(jobKeys));
                getLog().info("The following old triggers have been removed: " + jobKeys);
            }
        } catch (SchedulerException exc) {
            getLog().error("Error retrieving old style triggers.", exc);
        }
    }

    // -- ========================================================================================================= --
    // --   T R I G G E R S   S C H E D U L I N G                                                       --
    // -- ========================================================================================================= --

    /**
     * Returns true if the job is marked as persistent; false for a null job.
     * @param job A job detail
     */
    static boolean isPersistent(JobDetail job) {
        if (job == null) {
            return false;
        }
        // Jobs flagged false here are the ones removeTransientTriggers deletes at startup.
        return job.getJobDataMap().getBoolean("IS_PERSISTENT");
    }

    static boolean triggersContainKey(List<Trigger> triggers, JobKey jobKey) {
        // Linear scan, comparing job keys built the same way as at scheduling time.
        for (Trigger trigger : triggers) {
            if (trigger2JobKey(trigger).equals(jobKey)) {
                return true;
            }
        }
        return false;
    }

    static File getFile(JobDetail jobDetail) {
        // Only jobs scheduled with a source file carry FILE.
        return new File(jobDetail.getJobDataMap().getString("FILE"));
    }

    static long getFileTimestamp(JobDetail jobDetail) {
        return jobDetail.getJobDataMap().getLong("FILE_TIMESTAMP");
    }

    /**
     * Schedule the execution of a service from a trigger via a trigger file under a `triggers` directory.
     *
     * @param callServiceInfo CallServiceInfo instance with user, service uri and serviceSdf (if present).
     * @param trigger description of the job to be executed accompanied by its schedule.
     * @param sourceFile The file with the trigger configuration.
     *
     * @throws ServiceNotFoundException when the service identifier cannot be found.
     * @throws InvalidTriggerExcepion for invalid triggers.
     * @throws ServiceScheduleException if another unexpected error scheduling the job occurs.
     *
     */
    void scheduleSystemTrigger(CallServiceInfo callServiceInfo, Trigger trigger, File sourceFile)
        throws ServiceNotFoundException, InvalidTriggerExcepion, ServiceScheduleException {
        // On nodes without the runtime lock this does nothing, and nothing is logged.
        if (getRuntimeLock()) { // proceed only if this is the Node scheduling jobs
            schedule(callServiceInfo.getServiceSdf(),
                callServiceInfo.getServiceUri(),
                callServiceInfo.getOptions(),
                callServiceInfo.getUser(), trigger,
                callServiceInfo.isReuseSpooler(),
                sourceFile);
            getLog().info(String.format("System trigger: %s from file: %s has been scheduled.",
                trigger2JobKey(trigger), sourceFile.getName()));
        }
    }

    /**
     * Un-schedule the trigger execution identified by the jobKey
     * @param jobKey The jobKey of the job to unschedule.
     */
    void unscheduleSystemTrigger(JobKey jobKey) throws SchedulerException, MissingConfigurationException {
        // Like scheduling, only the runtime lock holder deletes the job. Other nodes do nothing.
        if (getRuntimeLock()) { // proceed only if this is the Node scheduling jobs
            getScheduler().deleteJob(jobKey);
            getLog().info(String.format("System trigger: %s has been unscheduled.", jobKey));
        }
    }

    /** Returns the keys of all the system and non system scheduled jobs. Return an empty set in case of error. */
    private Set<JobKey> getAllJobKeys(Scheduler scheduler) {
        Set<JobKey> jobKeys = new HashSet<>();
        try {
            // "(" covers both "(SYSTEM)" and "(USER)" groups but not the old "[" groups. On error
            // the set is empty, so nothing gets removed.
            jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupStartsWith("("));
        } catch (SchedulerException exc) {
            getLog().error("Error loading all triggers", exc);
        }
        return jobKeys;
    }

    /** Returns the keys of the system scheduled jobs. */
    Set<JobKey> getSystemJobKeys() throws SchedulerException, MissingConfigurationException {
        return getScheduler().getJobKeys(GroupMatcher.jobGroupStartsWith("(SYSTEM)"));
    }

    JobDetail getJobDetail(JobKey jobKey) throws SchedulerException, MissingConfigurationException {
        return getScheduler().getJobDetail(jobKey);
    }

    /** Returns the jobKey from a trigger. */
    static JobKey trigger2JobKey(Trigger trigger) {
        // Only TriggerImpl triggers are accepted. The job key uses the actual group, so the
        // trigger id plus its prefixed group identify the job.
        return new JobKey(trigger.getId(), ((TriggerImpl) trigger).getActualGroup());
    }

    // -- ========================================================================================================= --
    // --   P U B L I C   M E T H O D S                                                                             --
    // -- ========================================================================================================= --

    /**
     * Schedule the execution of a service
     *
     * @param serviceUri service uri
     * @param params service params
     * @param user user
     * @param trigger the trigger with the schedule
     *
     * @throws ServiceNotFoundException when the service identifier cannot be found.
     * @throws InvalidTriggerExcepion for invalid triggers.
     * @throws ServiceScheduleException if another unexpected error scheduling the job occurs.
     *
     * @return the details of the scheduled trigger
     */
    public TriggerDetails schedule(String serviceSdf, String serviceUri, Map<String, String[]> params, User user,
        Trigger trigger)
        throws ServiceNotFoundException, InvalidTriggerExcepion, ServiceScheduleException {
        // Triggers scheduled through this entry point do not reuse the spooler and have no source
        // file, so they carry no FILE data.
        return schedule(serviceSdf, serviceUri, params, user, trigger, false, null);
    }

    /** Schedule the execution of a service **/
    private synchronized TriggerDetails schedule(String serviceSdf, String serviceUri, Map<String, String[]> params,
        User user, Trigger trigger, boolean reuseSpooler, File sourceFile)
        throws ServiceNotFoundException, InvalidTriggerExcepion, ServiceScheduleException {
        TriggerDetails resultTriggerDetails = null;
        // Checks
        checkService(serviceSdf, serviceUri);
        checkTrigger(trigger);

        try {
            Scheduler scheduler = getScheduler();
            JobKey jobKey = trigger2JobKey(trigger);
            boolean isDuplicated = scheduler.checkExists(jobKey);

            // handle an already existing trigger according to its duplicate behaviour
            TriggerImpl triggerImpl = (TriggerImpl) trigger;
            if (isDuplicated) {
                getLog().debug(String.format("Duplicated trigger: %s, duplicate behaviour: %s", jobKey,
                    triggerImpl.getOnDuplicateBehavior()));
                switch (triggerImpl.getOnDuplicateBehavior()) {
                    case IGNORE:
                        getLog().debug("Ignoring duplicated trigger with id: " + jobKey);
                        // IGNORE keeps the existing schedule and returns its details, looked up by
                        // the new trigger's Quartz key.
                        resultTriggerDetails =
                            new TriggerDetails(
                                scheduler.getTrigger(triggerImpl.getTrigger().getKey()), scheduler);
                        break;
                    case REPLACE:
                        getLog().debug("Replacing trigger: " + jobKey);
                        // Deleting the job also drops its triggers. resultTriggerDetails stays
                        // null, so the new trigger is scheduled below.
                        scheduler.deleteJob(jobKey);
                        break;
                    default:
                        getLog().debug("Fail on duplicate trigger: " + jobKey);
                        throw new ServiceScheduleException(String.format("Duplicate trigger: %s error", jobKey));
                }
            }
            if (resultTriggerDetails == null) {
                resultTriggerDetails = doSchedule(serviceSdf, serviceUri, params, user, trigger, reuseSpooler,
                    sourceFile);
            }
            return resultTriggerDetails;
        } catch (Exception exc) {
            String sdfPart = !Utils.isVoid(serviceSdf) ? " from SDF: " + serviceSdf : "";
            String message =
                String.format("Error scheduling the service: %s%s for user: %s", serviceUri, sdfPart,
                    user.getUsername());
            getLog().error(message, exc);
            throw new ServiceScheduleException(message, exc);
        }
    }

    private TriggerDetails doSchedule(String serviceSdf, String serviceUri, Map<String, String[]> params,
        User user, Trigger trigger, boolean reuseSpooler, File sourceFile)
        throws SchedulerException, MissingConfigurationException {
        Scheduler scheduler = getScheduler();
        JobKey jobKey = trigger2JobKey(trigger);
        JobDataMap jobDataMap = new JobDataMap();
        // SERVICE_SDF is set only when non-empty, and FILE and FILE_TIMESTAMP only for file-based
        // triggers. Readers must handle their absence.
        if (!Utils.isVoid(serviceSdf)) {
            jobDataMap.put("SERVICE_SDF", serviceSdf);
        }
        if (sourceFile != null) {
            jobDataMap.put("FILE", sourceFile.getAbsolutePath());
            // lastModified gives 0 when the file cannot be read.
            jobDataMap.put("FILE_TIMESTAMP", sourceFile.lastModified());
        }
        jobDataMap.put("SERVICE_URI", serviceUri);
        jobDataMap.put("SERVICE_PARAMETERS", params);
        // Every value here is stored with the job. If a stored class can no longer be
        // deserialized, the job becomes unreadable and is deleted at the next start.
        jobDataMap.put("USER", user);
        jobDataMap.put("REUSE_SPOOLER", reuseSpooler);
        jobDataMap.put("SUBMISSION_TIME", new Date());
        // The int and long types are kept deliberately; readers fetching these keys need the
        // matching type.
        jobDataMap.put("TIMES_FIRED", 0);
        jobDataMap.put("PREVIOUS_RUN_TIME", 0L);
        // Read back by isPersistent at startup. A false value makes the job be deleted at the next
        // start.
        jobDataMap.put("IS_PERSISTENT", trigger.isPersistent());

        // retrieve the Quartz trigger from the trigger
        org.quartz.Trigger quartzTrigger = ((TriggerImpl) trigger).getTrigger();
        JobDetail job =
            JobBuilder.newJob(ServiceExecutionJob.class).usingJobData(jobDataMap).withIdentity(jobKey)
                .build();
        getLog().debug(String.format("Scheduling trigger: %s, service: %s from SDF: %s for user: %s",
            jobKey, serviceUri, serviceSdf, user.getUsername()));
        scheduler.scheduleJob(job, quartzTrigger);
        return new TriggerDetails(quartzTrigger, scheduler);
    }


    private void checkTrigger(Trigger trigger) throws InvalidTriggerExcepion {
        if (trigger == null) {
            throw new InvalidTriggerExcepion("Invalid Trigger");
        }
    }

    private void checkService(String serviceSdf, String serviceUri) throws ServiceNotFoundException {
        ServiceDefinitionStore serviceDefinitionStore = Utils.locate(ServiceDefinitionStore.class);
        ServiceInfo serviceInfo = serviceDefinitionStore.getService(serviceSdf, serviceUri);
        if (serviceInfo == null) {
            throw new ServiceNotFoundException(serviceSdf, serviceUri);
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
