/*
 * Quartz job that runs a stored service each time its trigger fires. It reads the service, user
 * and parameters from the job data and updates the fire count and previous run time there. It then
 * looks up the service, builds a synthesized HTTP request and execution context, calls the service
 * and always clears the context. When spooler reuse applies, it stores updated parameters for the
 * next fire. @PersistJobDataAfterExecution keeps the job-data changes between fires, and
 * @DisallowConcurrentExecution keeps runs of one job from overlapping, so these read-modify-write
 * updates do not interleave.
 */
package com.raldanor.scheduler;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.SynthesizedHttpServletRequest;
import com.raldanor.server.SynthesizedHttpServletResponse;
import com.raldanor.server.filter.FilterUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ServiceExecutionJob implements Job {
    /**
     * Keys into the JobDataMap that both the scheduling code and this job read, kept
     * package-private so both sides share the same names.
     */
    final static String SERVICE_PARAMETERS = "SERVICE_PARAMETERS";
    final static String SERVICE_SDF = "SERVICE_SDF";
    final static String SERVICE_URI = "SERVICE_URI";
    final static String USER = "USER";
    final static String FILE_PATH = "FILE";
    final static String FILE_TIMESTAMP = "FILE_TIMESTAMP";
    final static String REUSE_SPOOLER = "REUSE_SPOOLER";
    final static String SUBMISSION_TIME = "SUBMISSION_TIME";
    final static String TIMES_FIRED = "TIMES_FIRED";
    final static String PREVIOUS_RUN_TIME = "PREVIOUS_RUN_TIME";
    final static String IS_PERSISTENT = "IS_PERSISTENT";

    public ServiceExecutionJob() {
        // Needed by Quartz
    }

    private static int getTimesFired(JobDataMap dataMap) {
        return dataMap.getInt(TIMES_FIRED);
    }

    /**
     * Read-modify-write of the persisted count: a stored 4 becomes 5, and 5 is what this fire
     * reports.
     */
    private static void incrementTimesFired(JobDataMap dataMap) {
        dataMap.put(TIMES_FIRED, getTimesFired(dataMap) + 1);
    }

    @Override
    public final void execute(JobExecutionContext context) throws JobExecutionException {
        JobKey key = context.getJobDetail().getKey();
        JobDataMap dataMap = context.getJobDetail().getJobDataMap();

        if (getLog().isDebugEnabled()) {
            getLog().debug("Executing trigger (" + key + ") with the following JobDataMap ("
                    + dataMapToString(dataMap) + ").");
        }

        String serviceUri = dataMap.getString(SERVICE_URI);
        String serviceSdf = dataMap.getString(SERVICE_SDF);
        boolean persistent = dataMap.getBoolean(IS_PERSISTENT);
        User user = (User) dataMap.get(USER);
        Map<String, String[]> parameters = getParameters(dataMap);

        Trigger trigger = getTrigger(context, persistent);
        // The count is incremented before it is read, so a stored count of 0 reports 1 for this
        // fire.
        incrementTimesFired(dataMap);
        int timesFired = getTimesFired(dataMap);

        // Swaps the stored value for this run's time, so the service sees the last run's time and
        // the next fire sees this one.
        long prevRunTime = getAndSetPreviousRunTime(dataMap, getCurrentRunTime(trigger));
        ServiceInfo serviceInfo = getServiceInfo(serviceSdf, serviceUri);

        // Throws before any request or context is set up when the service no longer exists.
        checkService(serviceInfo, serviceUri, serviceSdf, trigger);

        // The request is built first because the context setup derives plugin paths from its
        // translated path.
        HttpServletRequest request = setupHttpServletRequest(serviceInfo, user, trigger, timesFired, prevRunTime);
        setupExecutionContext(user, request);
        setupCacheManager(request);

        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format(
                    "About to execute service URI (%s) from SDF (%s) as User (%s), input parameters (%s)",
                    serviceUri, serviceInfo.getFile(), user.getUsername(), paramsMapToString(parameters)));
        }

        // If the service throws, the exception propagates after the context is cleared, and the
        // spooler step below is skipped.
        try {
            // Make the request!
            ServiceCallerFactory.newCaller(serviceSdf, serviceUri).execute(parameters);
        } finally {
            ContextUtils.clear();
        }

        if (isReuseSpooler(dataMap)) {
            getLog().debug("Trigger (" + key + "), service (" + serviceUri + ") requires to reuse the spooler");

            // Writes the map back only when a parameter changed; this also stores it when
            // getParameters had to create a new map.
            if (addReuseSpoolerParams(request, parameters)) {
                getLog().debug(String.format(
                        "Trigger (%s), service (%s), reuse Spooler paremeters added: %s (%s), %s (%s)", key,
                        serviceUri, "EF_REUSE_SPOOLER", parameters.get("EF_REUSE_SPOOLER")[0], "EF_RESET_SPOOLER_TTL",
                        parameters.get("EF_RESET_SPOOLER_TTL")[0]));
                dataMap.put(SERVICE_PARAMETERS, parameters);
            }
        }
    }

    private long getAndSetPreviousRunTime(JobDataMap dataMap, long currentRunTime) {
        long prevRunTime = dataMap.getLong(PREVIOUS_RUN_TIME);
        dataMap.put(PREVIOUS_RUN_TIME, currentRunTime);
        return prevRunTime;
    }

    /**
     * Reuse applies if the flag is set or an earlier fire already stored EF_REUSE_SPOOLER in the
     * parameters.
     */
    @SuppressWarnings("unchecked")
    private static boolean isReuseSpooler(JobDataMap dataMap) {
        boolean isReuseSpooler = dataMap.getBoolean(REUSE_SPOOLER);
        Map<String, String[]> parameters = (Map<String, String[]>) dataMap.get(SERVICE_PARAMETERS);
        return isReuseSpooler || (parameters != null && parameters.containsKey("EF_REUSE_SPOOLER"));
    }

    /*default*/ static String paramsMapToString(Map<String, String[]> params) {
        StringBuffer sb = new StringBuffer();

        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            sb.append(" (").append(entry.getKey()).append(",").append(entry.getValue()[0]).append(") ");
        }

        return sb.toString();
    }

    /*default*/ static String dataMapToString(JobDataMap dataMap) {
        StringBuffer sb = new StringBuffer();

        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            sb.append(" (").append(entry.getKey()).append(",").append(entry.getValue()).append(") ");
        }

        return sb.toString();
    }

    /**
     * Returns true only when the map changed. Example: with spooler URI s1, stored
     * EF_REUSE_SPOOLER [s0] and no TTL entry, both entries are set and the result is true. A later
     * fire with s1 and the TTL present returns false. An existing EF_RESET_SPOOLER_TTL value is
     * kept.
     */
    private static boolean addReuseSpoolerParams(HttpServletRequest request, Map<String, String[]> params) {
        boolean added = false;

        // A null request or a missing EF_SPOOLER_URI attribute leaves the parameters untouched.
        String spoolerURI = (request != null ? (String) request.getAttribute("EF_SPOOLER_URI") : null);

        if (spoolerURI != null) {
            if (!params.containsKey("EF_REUSE_SPOOLER") ||
                    !spoolerURI.equals(params.get("EF_REUSE_SPOOLER")[0])) {
                // Add the parameter
                params.put("EF_REUSE_SPOOLER", new String[] { spoolerURI });
                added = true;
            }
            if (!params.containsKey("EF_RESET_SPOOLER_TTL")) {
                // Add the parameter
                params.put("EF_RESET_SPOOLER_TTL", new String[] { "false" });
                added = true;
            }
        }
        return added;
    }

    /**
     * A missing service is treated as permanent, so Quartz is told to unschedule every trigger of
     * this job instead of firing it again.
     */
    private void checkService(ServiceInfo serviceInfo, String serviceUri, String serviceSdf, Trigger trigger)
            throws JobExecutionException {
        if (serviceInfo == null) {
            String message = "Scheduled service ("
                    + serviceUri + ") from SDF (" + serviceSdf + ") not found. Trigger ("
                    + trigger.getId() + "), group (" + trigger.getGroup() + ") will be unscheduled.";
            getLog().error(message);

            JobExecutionException jee = new JobExecutionException(message);
            jee.setUnscheduleAllTriggers(true);
            throw jee;
        }
    }

    /**
     * An unbuildable trigger also unschedules all of the job's triggers rather than failing on
     * each fire.
     */
    private static Trigger getTrigger(JobExecutionContext context, boolean persistent) throws JobExecutionException {
        try {
            return TriggerBuilder.newTrigger(context.getTrigger(), persistent).build();
        } catch (InvalidTriggerExcepion e) {
            JobExecutionException jee = new JobExecutionException(e);
            jee.setUnscheduleAllTriggers(true);
            throw jee;
        }
    }

    /**
     * Numbers are passed as decimal strings, and the run times are epoch milliseconds.
     */
    private static HttpServletRequest setupHttpServletRequest(ServiceInfo serviceInfo, User user, Trigger trigger,
            int timesFired, long previousRunTime) {
        SynthesizedHttpServletRequest request = new SynthesizedHttpServletRequest(user, serviceInfo
                .getFile());
        request.setParameter("_uri", serviceInfo.getURI());
        request.setAttribute("EF_SCHEDULED_REQUEST", Boolean.TRUE);
        request.setParameter("EF_TRIGGER_ID", trigger.getId());
        request.setParameter("EF_TRIGGER_GROUP", trigger.getGroup());
        request.setParameter("EF_TRIGGER_TIMES_FIRED", "" + timesFired);
        request.setParameter("EF_TRIGGER_PREVIOUS_RUN_TIME", "" + previousRunTime);
        request.setParameter("EF_TRIGGER_CURRENT_RUN_TIME", "" + getCurrentRunTime(trigger));
        // Assumes the built trigger is a TriggerImpl. EF_TRIGGER_IS_SYSTEM is only ever set to
        // true; for other triggers it is absent.
        if (((TriggerImpl) trigger).isSystemTrigger()) {
            request.setParameter("EF_TRIGGER_IS_SYSTEM", "true");
        }

        return request;
    }

    private static void setupExecutionContext(User user, HttpServletRequest request) {
        ContextUtils.getContext().setUser(user);
        ContextUtils.getContext().setRequest(request);
        ContextUtils.getContext().setResponse(new SynthesizedHttpServletResponse());
        ContextUtils.getContext().setScheduledContext(true);
        // Both the calling and the current plugin path come from the same plugin root.
        ContextUtils.getContext().setCallingPluginPath(Utils.findPluginRoot(request.getPathTranslated()));
        ContextUtils.getContext().setPluginPath(Utils.findPluginRoot(request.getPathTranslated()));
        ContextUtils.getContext().setResponseProperties(new ResponseProperties());
    }

    private static void setupCacheManager(HttpServletRequest request) {
        FilterUtils.addCache(request);
    }

    /**
     * A missing entry gives a fresh empty map that is not stored back unless the spooler step adds
     * parameters.
     */
    private static Map<String, String[]> getParameters(JobDataMap dataMap) {
        @SuppressWarnings("unchecked")
        Map<String, String[]> parameters = (Map<String, String[]>) dataMap.get(SERVICE_PARAMETERS);
        if (parameters == null) {
            parameters = new HashMap<String, String[]>();
        }
        return parameters;
    }

    /**
     * Returns null when the SDF has no such URI; checkService turns that into unscheduling.
     */
    private static ServiceInfo getServiceInfo(String serviceSdf, String serviceUri) {
        ServiceDefinitionStore serviceDefinitionStore = Utils.locate(ServiceDefinitionStore.class);
        return serviceDefinitionStore.getService(serviceSdf, serviceUri);
    }

    /**
     * The trigger's previous fire time is taken as this run's time; null gives 0.
     */
    private static long getCurrentRunTime(Trigger trigger) {
        Date currFireTime = trigger.getPreviousFireTime();
        return (currFireTime != null) ? currFireTime.getTime() : 0;
    }

    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }
}
