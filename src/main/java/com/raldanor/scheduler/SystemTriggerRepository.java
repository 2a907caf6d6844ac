/*
 * Keeps the scheduler's system triggers in step with XML trigger files found in a list of
 * directories. At startup, setupSystemTriggers parses every file and assigns each trigger's job
 * key to one owning file. It then schedules keys that are new, reschedules stored keys whose file
 * or timestamp changed, and unschedules stored keys that no file still owns. Afterwards, one
 * watcher per existing directory polls for created, modified and deleted files and schedules or
 * unschedules their triggers. Three maps are shared by startup and the watcher threads: file to
 * parsed content, file to last seen timestamp, and job key to owning file; watcher events change
 * them while holding the repository's lock.
 */
package com.raldanor.scheduler;

import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.services.CallServiceInfo;
import com.raldanor.server.services.CallServiceInfoException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Internal class to handle the triggers loading from configuration files on
 * ServiceScheduler
 * 
 */
class SystemTriggerRepository
{
    /**
     * Sorted by the File's natural path order, so the startup pass visits files in path order;
     * when two files declare the same new key, the file that sorts first becomes its owner.
     */
    private Map<File, CallServiceInfo> fileCsiMap = new TreeMap<>(); // I need a
                                                                     // sorted
                                                                     // Map
    private Map<File, Long> fileTsMap = new HashMap<>();
    /**
     * Owning file of each registered job key; trySchedule refuses a key owned by another file, and
     * tryUnschedule removes only keys owned by the given file.
     */
    private Map<JobKey, File> triggerFileMap = new HashMap<>();
    private final ServiceScheduler scheduler;
    private final List<File> triggersDirectories;
    private final List<TriggerDirWatcher> triggerDirWatchers;

    /**
     * Watchers are built only for directories that exist at construction, so a directory created
     * later is never watched, although setupSystemTriggers still scans every listed entry.
     */
    SystemTriggerRepository(ServiceScheduler scheduler, List<File> triggersDirectories)
    {
        this.scheduler = scheduler;
        this.triggersDirectories = triggersDirectories;
        this.triggerDirWatchers = triggersDirectories.stream().filter(d -> d.exists() && d.isDirectory())
                .map(dir -> new TriggerDirWatcher(dir)).collect(Collectors.toList());
    }

    /**
     * Nothing is polled before this call; a second call does nothing because each watcher keeps a
     * started flag.
     */
    void startWatching() throws IOException
    {
        this.triggerDirWatchers.forEach(TriggerDirWatcher::start);
    }

    /**
     * Shuts down each watcher's executor, so a stopped watcher will not poll again even if start
     * is called.
     */
    void stopWatching()
    {
        this.triggerDirWatchers.forEach(TriggerDirWatcher::stop);
    }

    /**
     * The order matters: loadTriggerFileMap reads this.fileCsiMap, so the files must be parsed and
     * stored first. Stored keys still owned by a file are removed from jobKeys inside the loop, so
     * only stale keys reach the final unschedule loop.
     */
    void setupSystemTriggers() throws SchedulerException, MissingConfigurationException
    {
        this.fileCsiMap = loadTriggers();
        this.fileTsMap = loadTsMap(this.fileCsiMap);
        // The job keys left at the end are the keys not in the configuration anymore and must be removed
        final Set<JobKey> jobKeys = this.scheduler.getSystemJobKeys();
        // Holds the stored JobDetail for configured keys the scheduler already has; a key whose
        // lookup threw is absent, so get returns null for it below.
        final Map<JobKey, JobDetail> updatingJobMap = new HashMap<>();
        // Holds only triggers whose key was registered to their file, so duplicates rejected by
        // registerTriggerFileMap are never scheduled.
        final Map<JobKey, Trigger> activeTriggerMap = new HashMap<>();
        this.triggerFileMap = loadTriggerFileMap(jobKeys, updatingJobMap, activeTriggerMap);

        for(Map.Entry<JobKey, Trigger> keyTrigger : activeTriggerMap.entrySet()) {
            JobKey targetJobKey = keyTrigger.getKey();
            Trigger targetTrigger = keyTrigger.getValue();
            // Never null here, because every key in activeTriggerMap was put into the key-to-file
            // map in the same step.
            final File sourceFile = this.triggerFileMap.get(targetJobKey);
            final CallServiceInfo callServiceInfo = this.fileCsiMap.get(sourceFile);

            if(!jobKeys.contains(targetJobKey)) {
                try {
                    getLog().info(
                            String.format("Scheduling new system trigger: %s from file: %s", targetJobKey,
                                    sourceFile.getName()));
                    this.scheduler.scheduleSystemTrigger(callServiceInfo, targetTrigger, sourceFile);
                } catch(Exception exc) {
                    final String message = String.format(
                            "Error scheduling new trigger: %s for service: %s as user: %s, from file: %s",
                            targetJobKey, callServiceInfo.getServiceUri(), callServiceInfo.getUser().getUsername(),
                            sourceFile.getName());
                    this.getLog().error(message, exc);
                }
            } else {
                try {
                    final JobDetail jobDetail = updatingJobMap.get(targetJobKey);
                    // Without readable stored data the change check cannot run, so the trigger is
                    // always replaced from the file.
                    if(jobDetail == null) {
                        getLog().warn(
                                String.format(
                                        "System trigger: %s is stored in the scheduler but its data cannot be read. Rescheduling it from file: %s",
                                        targetJobKey, sourceFile.getName()));
                        this.scheduler.unscheduleSystemTrigger(targetJobKey);
                        this.scheduler.scheduleSystemTrigger(callServiceInfo, targetTrigger, sourceFile);
                    } else {
                        final File origFile = ServiceScheduler.getFile(jobDetail);
                        final long oldTs = ServiceScheduler.getFileTimestamp(jobDetail);
                        // Unchanged only when both the file and its modification time match what
                        // the job detail recorded. For example, stored time 900 and current time
                        // 1000 cause a reschedule, and so does a key that now comes from a
                        // different file with an equal time.
                        if(sourceFile.equals(origFile) && sourceFile.lastModified() == oldTs) {
                            getLog().info(
                                    String.format("System trigger: %s didn't change so it doesn't need to be rescheduled",
                                            targetJobKey));
                        } else {
                            getLog().debug(
                                    String.format(
                                            "Trigger (%s), source file (%s) timestamp (%d), original file (%s) timestamp (%d)",
                                            targetJobKey, sourceFile, sourceFile.lastModified(), origFile, oldTs));
                            getLog().info(
                                    "System trigger (" + targetJobKey + ") has been updated, it's going to be rescheduled");
                            this.scheduler.unscheduleSystemTrigger(targetJobKey);
                            this.scheduler.scheduleSystemTrigger(callServiceInfo, targetTrigger, sourceFile);
                        }
                    }
                } catch(Exception exc) {
                    final String message = String.format(
                            "Error updating trigger: %s for service: %s as user: %s", targetJobKey,
                            callServiceInfo.getServiceUri(), callServiceInfo.getUser().getUsername());
                    this.getLog().error(message, exc);
                }
                // Removed even when the update failed, so a configured key is never unscheduled by
                // the cleanup loop below.
                jobKeys.remove(targetJobKey);
            }
        }
      
        // What is left are stored system keys that no parsed file registered, including keys from
        // files that failed to parse.
        for(JobKey jobKey : jobKeys) {
            try {
                getLog().info(String.format("Trigger: %s is going to be removed from the ServiceScheduler", jobKey));
                this.scheduler.unscheduleSystemTrigger(jobKey);
            } catch (SchedulerException e) {
                getLog().error("Error removing trigger: " + jobKey, e);
            }
        }
    }

    /**
     * A file that fails to load is logged and left out of the map. SAX errors are logged with
     * their message only, other errors with the stack trace.
     */
    private Map<File, CallServiceInfo> loadTriggers() {
        final Map<File, CallServiceInfo> fileCallServiceInfoMap = new TreeMap<>();
        for(final File triggerDirectory : this.triggersDirectories) {
            for(final File fileCsi : scanDir(triggerDirectory)) {
                try {
                    final CallServiceInfo csi = loadCallServiceInfo(fileCsi);
                    fileCallServiceInfoMap.put(fileCsi, csi);
                    getLog().info("Loaded trigger file: " + fileCsi.getAbsolutePath());
                } catch (SAXException se) {
                    getLog().error(String.format("Error loading or parsing trigger file: %s. Reason: %s", fileCsi.getAbsolutePath(), se.getMessage()));
                } catch(Exception exc) {
                    getLog().error("Error loading or parsing trigger file: " + fileCsi.getAbsolutePath(), exc);
                }
            }
        }
        return fileCallServiceInfoMap;
    }

    /**
     * These timestamps are the baseline that onModify compares against to decide whether a file
     * really changed.
     */
    private static Map<File, Long> loadTsMap(Map<File, CallServiceInfo> fileCallServiceInfoMap) {
        final Map<File, Long> fileTsMap = new HashMap<>();
        for(final File fileCsi : fileCallServiceInfoMap.keySet()) {
            fileTsMap.put(fileCsi, fileCsi.lastModified());
        }
        return fileTsMap;
    }

    /**
     * Fills updatingJobMap and triggerMap as side outputs and returns the key-to-file map. Files
     * are visited in sorted path order and triggers in their list order, and that order decides
     * which file wins a duplicated key.
     */
    private Map<JobKey, File> loadTriggerFileMap(Set<JobKey> jobKeys, Map<JobKey, JobDetail> updatingJobMap, Map<JobKey, Trigger> triggerMap) throws MissingConfigurationException {
        final Map<JobKey, File> tidFileMap = new HashMap<>();
        for(final Map.Entry<File, CallServiceInfo> fileCsi : this.fileCsiMap.entrySet()) {
            final File currFile = fileCsi.getKey();
            for(final Trigger trigger : fileCsi.getValue().getTriggers()) {
                final JobKey jkey = ServiceScheduler.trigger2JobKey(trigger);
                JobDetail origJob = null;
                // Only keys the scheduler already stores are looked up; a failed lookup leaves
                // origJob null, so the key is then treated like a new one.
                if(jobKeys.contains(jkey)) {
                    try {
                        origJob = this.scheduler.getJobDetail(jkey);
                        updatingJobMap.put(jkey, origJob);
                    } catch (SchedulerException e) {
                        getLog().error("Error retrieving trigger: " + jkey);
                    }
                }
                if(registerTriggerFileMap(tidFileMap, jkey, currFile, origJob)) {
                    triggerMap.put(jkey, trigger);
                }
            }
        }
        return tidFileMap;
    }

    /**
     * A key is registered to at most one file, and the method returns true only when currFile
     * becomes its owner. Example: K was stored from b.xml and is now declared in a.xml and b.xml.
     * a.xml is visited first, but b.xml still declares K, so a.xml is refused and b.xml registers
     * it later. If b.xml had dropped K or failed to parse, a.xml would take it over.
     */
    private boolean registerTriggerFileMap(Map<JobKey, File> tidFileMap, JobKey jkey, File currFile, JobDetail origJob) {
        boolean registered = false;
        if(!tidFileMap.containsKey(jkey)) {
            if(origJob != null) {
                final File origFile = ServiceScheduler.getFile(origJob);
                if(currFile.equals(origFile)) {
                    getLog().info(String.format("Registering pre-existent system trigger: %s to its original file: %s", jkey, currFile.getName()));
                    tidFileMap.put(jkey, currFile);
                    registered = true;
                } else if(this.fileCsiMap.get(origFile) != null && ServiceScheduler.triggersContainKey(this.fileCsiMap.get(origFile).getTriggers(), jkey)) {
                    getLog().error(String.format("Pre-existent system trigger: %s will be loaded from its original file: %s but it's duplicated on file: %s", jkey, origFile.getName(), currFile.getName()));
                } else {
                    getLog().info(String.format("Registering pre-existent system trigger: %s to file: %s, it was previously registered to file: %s", jkey, currFile.getName(), origFile.getName()));
                    tidFileMap.put(jkey, currFile);
                    registered = true;
                }
            } else {
                getLog().info(String.format("Registering new system trigger: %s to file: %s", jkey, currFile.getName()));
                tidFileMap.put(jkey, currFile);
                registered = true;
            }
        } else {
            getLog().error(String.format("System trigger: %s is already loaded from file: %s and it's duplicated on file: %s", jkey, tidFileMap.get(jkey).getName(), currFile.getName()));
        }
        return registered;
    }

    /**
     * The parser is obtained through Utils.locate, and the absolute path is passed as the
     * InputSource system id; the root element is handed to CallServiceInfo.
     */
    private static CallServiceInfo loadCallServiceInfo(File fileCsi) throws SAXException, IOException, InvalidTriggerExcepion, CallServiceInfoException {
        final Document csiDoc = Utils.locate(DocParser.class)
                .parse(new InputSource(fileCsi.getAbsolutePath()));
        return new CallServiceInfo(csiDoc.getDocumentElement());
    }

    /**
     * Logs SAX failures with their message only and rethrows them, so the watcher event fails and
     * the maps keep their previous content.
     */
    private CallServiceInfo loadCallServiceInfoWithLog(File fileCsi) throws SAXException, IOException, InvalidTriggerExcepion, CallServiceInfoException {
        try {
            return loadCallServiceInfo(fileCsi);
        } catch(SAXException se) {
            getLog().error(String.format("Error loading or parsing trigger file: %s. Reason: %s", fileCsi.getAbsolutePath(), se.getMessage()));
            throw se;
        }
    }

    /**
     * Matches names ending in ".xml" with case-sensitive comparison; a missing path or plain file
     * yields an empty array after a warning.
     */
    private File[] scanDir(File triggersDir) {
        File[] files = new File[0];
        if(triggersDir.exists() && triggersDir.isDirectory()) {
            files = triggersDir.listFiles(pathname -> pathname.getName().endsWith(".xml"));
        } else {
            getLog().warn(String.format("Trigger directory: %s is not on the filesystem", triggersDir));
        }
        return files;
    }

    /**
     * Each trigger is handled on its own: one failure is logged and the loop goes on with the
     * next. Ownership is recorded only after scheduleSystemTrigger returns, so a key whose
     * scheduling threw remains unowned.
     */
    private void trySchedule(final CallServiceInfo callServiceInfo, final File sourceFile) {
        for(final Trigger trigger : callServiceInfo.getTriggers()) {
            try {
                final JobKey targetJobKey = ServiceScheduler.trigger2JobKey(trigger);
                final File origFile = this.triggerFileMap.get(targetJobKey);
                // origFile is null only when the key is absent, and then the first test
                // short-circuits before equals is called.
                if(!this.triggerFileMap.containsKey(targetJobKey) || origFile.equals(sourceFile)) {
                    getLog().info(
                            String.format("Registering and scheduling system trigger: %s from file: %s", targetJobKey,
                                    sourceFile.getName()));
                    this.scheduler.scheduleSystemTrigger(callServiceInfo, trigger, sourceFile);
                    this.triggerFileMap.put(targetJobKey, sourceFile);
                } else {
                    getLog().error(
                            String.format("Trigger: %s is defined in: %s and duplicated in file: %s",
                                    targetJobKey, origFile, sourceFile));
                }
            } catch(Exception exc) {
                final String message = String.format("Error scheduling new trigger: %s for service: %s as user: %s",
                        trigger.getGroup() + "." + trigger.getId(), callServiceInfo.getServiceUri(),
                        callServiceInfo.getUser().getUsername());
                this.getLog().error(message, exc);
            }
        }
    }

    /**
     * Keys owned by a different file, such as a rejected duplicate, are left scheduled, so
     * deleting a duplicate file does not remove the original's trigger.
     */
    private void tryUnschedule(final CallServiceInfo callServiceInfo, final File sourceFile) {
        for(final Trigger trigger : callServiceInfo.getTriggers()) {
            try {
                final JobKey targetJobKey = ServiceScheduler.trigger2JobKey(trigger);
                if(this.triggerFileMap.containsKey(targetJobKey) && this.triggerFileMap.get(targetJobKey).equals(sourceFile)) {
                    getLog().info(
                            String.format("Unscheduling trigger: %s defined in file: %s", targetJobKey, sourceFile));
                    this.scheduler.unscheduleSystemTrigger(targetJobKey);
                    this.triggerFileMap.remove(targetJobKey);
                }
            } catch(Exception exc) {
                final String message = String.format("Error unscheduling trigger: %s for service: %s as user: %s",
                        trigger.getGroup() + "." + trigger.getId(), callServiceInfo.getServiceUri(),
                        callServiceInfo.getUser().getUsername());
                this.getLog().error(message, exc);
            }
        }
    }

    /**
     * Unscheduling all of the old content first removes keys the new content no longer declares
     * and frees ownership before the new triggers are scheduled.
     */
    private void update(CallServiceInfo csiOld, CallServiceInfo csiNew, File sourceFile) {
        tryUnschedule(csiOld, sourceFile);
        trySchedule(csiNew, sourceFile);
    }

    /**
     * Connects one directory's PollingDirWatcher, filtered to "*.xml", to the outer repository's
     * create, modify and delete handling.
     */
    private class TriggerDirWatcher implements PollingDirWatcherListener {
        private boolean started = false;
        private final File targetPath;
        private final PollingDirWatcher watcher;
        private final ScheduledExecutorService scheduledExecutor;
        
        TriggerDirWatcher(File triggersDir) {
            this.targetPath = triggersDir;
            this.watcher = new PollingDirWatcher(targetPath.toPath(), "*.xml");
            this.watcher.addListener(this);
            // A daemon thread, so polling does not keep the JVM running.
            this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
        }

        /**
         * The first call starts polling immediately and then every ten seconds; later calls do
         * nothing.
         */
        synchronized void start() {
            if(!this.started) {
                getLog().info("Start watching triggers directory (" + targetPath + ")");
                // If a run of the watcher throws, the executor suppresses all later runs of this
                // task.
                this.scheduledExecutor.scheduleAtFixedRate(watcher, 0, 10, TimeUnit.SECONDS);
                this.started = true;
            }
        }

        /**
         * shutdownNow interrupts a poll in progress, and the wait for it is bounded to ten
         * seconds; once the executor is shut down, later calls do nothing.
         */
        synchronized void stop() {
            if(!this.scheduledExecutor.isShutdown()) {
                this.scheduledExecutor.shutdownNow();
                try {
                    this.scheduledExecutor.awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {} // Do nothing
            }
        }
        
        @Override
        public void handleEvent(PollingDirWatcher.Event event, Path targetPath) throws Exception {
            File targetFile = targetPath.toFile();
            getLog().debug(String.format("Got event: %s on file: %s", event, targetFile));
            synchronized(SystemTriggerRepository.this) {
            switch(event) {
            case FileCreate:
                onCreate(targetFile);
                break;
                
            case FileDelete:
                onDelete(targetFile);
                break;
                
            case FileModify:
                onModify(targetFile);
                break;
                
            // Any other event kind is ignored.
            default: // Do nothing
                break;
            }
            }
        }

        /**
         * The file is parsed before anything changes, so a parse failure leaves the maps and the
         * scheduled triggers as they were. A file not loaded before is scheduled as new. A known
         * file is updated only if it is newer than the recorded time: recorded 5000 and current
         * 7000 leads to an update, while equal times do nothing, which ignores repeated events for
         * one write.
         */
        private void onModify(File targetFile) throws SAXException, IOException, InvalidTriggerExcepion,
        CallServiceInfoException {
            getLog().info(String.format("Trigger file %s has been modified", targetFile.getAbsolutePath()));
            boolean updated = false;

            CallServiceInfo csiNew = loadCallServiceInfoWithLog(targetFile);
            CallServiceInfo csiOld = fileCsiMap.get(targetFile);
            if(csiOld == null) { // New file, schedule it
                getLog().info(
                        String.format("Trigger file %s updated, now scheduling the task",
                                targetFile.getAbsolutePath()));
                trySchedule(csiNew, targetFile);
                updated = true;
            } else {
                // The get cannot return null here, because every file in fileCsiMap also gets a
                // timestamp wherever it is added, and both entries are removed together.
                if(fileTsMap.get(targetFile) < targetFile.lastModified()) { // Updated
                    getLog().info(
                            String.format("Trigger file %s is being updated", targetFile.getAbsolutePath()));
                    update(csiOld, csiNew, targetFile);
                    updated = true;
                }
            }
            if(updated) {
                fileCsiMap.put(targetFile, csiNew);
                fileTsMap.put(targetFile, targetFile.lastModified());
            }
        }

        /**
         * Files that never loaded, such as ones that failed to parse, are ignored. The cached
         * content is used for unscheduling because the file itself is gone.
         */
        private void onDelete(File targetFile) {
            getLog().info(String.format("Trigger file %s has been removed", targetFile.getAbsolutePath()));
            if(fileCsiMap.containsKey(targetFile)) {
                final CallServiceInfo csi = fileCsiMap.get(targetFile);
                fileCsiMap.remove(targetFile);
                fileTsMap.remove(targetFile);
                tryUnschedule(csi, targetFile);
            }
        }

        /**
         * If parsing fails, the exception propagates and the file is not recorded, so a later
         * modify event treats it as a new file.
         */
        private void onCreate(File targetFile) throws SAXException, IOException,
                InvalidTriggerExcepion, CallServiceInfoException {
            getLog().info(
                    String.format("New trigger file %s has been detected", targetFile.getAbsolutePath()));
            final CallServiceInfo csi = loadCallServiceInfoWithLog(targetFile);
            trySchedule(csi, targetFile);
            // The file is recorded even when some of its triggers were refused as duplicates, so
            // later updates compare against its full content.
            fileCsiMap.put(targetFile, csi);
            fileTsMap.put(targetFile, targetFile.lastModified());
        }
    }
    
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
    
}
