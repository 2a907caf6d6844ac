/*
 * Tracks upload windows: each window id is bound to one spooler, a list of session ids, a
 * last-activity timestamp and a lock object, all kept in concurrent maps keyed by window id. POST
 * requests go to the UploadAction chosen for the request, which calls back into this controller to
 * resolve or create the window's spooler, register session parameters, open transactions and
 * remove sessions. All changes for one window are serialized by synchronizing on that window's
 * lock object. A daemon timer started in init periodically drops windows idle longer than the
 * configured timeout, together with their sessions and transaction data.
 */
package com.raldanor.server.upload;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;

@SuppressWarnings("serial")
public class UploadController extends BaseUpload {

    /**
     * Public metadata key that createSpooler sets to "true" on every spooler it creates.
     */
    public static final String METADATA_UPLOAD_CREATED_SPOOLER = "EF_UPLOAD_CREATED_SPOOLER";
    /**
     * Records whether createSpooler switched the spooler to hidden itself ("true") or found it
     * already hidden ("false"), so that resetSpoolerHidden only unhides what this class hid.
     */
    private static final String METADATA_UPLOAD_SPOOLER_SET_HIDDEN = "EF_UPLOAD_SPOOLER_SET_HIDDEN";

    /**
     * Used when ef.upload.session.timeout is unset: 72 h becomes 259,200,000 ms in
     * getUploadSessionTimeoutMs.
     */
    private static final int DEFAULT_UPLOAD_WINDOW_TIMEOUT_HR = 72;
    /**
     * 3 h = 10,800,000 ms between cleaner runs, so an idle window can outlive its timeout by up to
     * one period.
     */
    private static final long WID_CLEANING_PERIOD_MS = 3 * 60 * 60 * 1000L;
    private static final int WID_MAPS_INITIAL_CAPACITY = 64;

    /**
     * Per-window monitor objects, created lazily by getLock and removed only when the cleaner
     * expires the window.
     */
    private final Map<String, Object> widLockMap = new ConcurrentHashMap<>(WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);
    /**
     * Window id to spooler URI; having a key here means the window is already bound and
     * retrieveSpoolerUri will reuse it.
     */
    private final Map<String, String> widSpoolerMap = new ConcurrentHashMap<>(WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);
    /**
     * The ArrayList values are not thread-safe, so they are only changed while holding the
     * window's lock.
     */
    private final Map<String, List<String>> widSidListMap = new ConcurrentHashMap<>(WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);
    /**
     * Epoch milliseconds of each window's last activity, set by touchWid; the cleaner iterates
     * over this map's keys.
     */
    private final Map<String, Long> widTsMap = new ConcurrentHashMap<>(WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);
    /**
     * Session id to parameters; entries leave through removeSession or when the cleaner expires
     * their window.
     */
    private final Map<String, UploadSessionParams> sidParamsMap = new ConcurrentHashMap<>(WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);
    /**
     * Daemon timer, so the cleaner thread does not keep the JVM alive on shutdown.
     */
    private final Timer timer = new Timer("UploadController Timer", true);

    @Override
    public void init() throws ServletException {
        super.init();
        // Start clean thread
        timer.scheduleAtFixedRate(new WindowCleaningThread(), WID_CLEANING_PERIOD_MS, WID_CLEANING_PERIOD_MS);
    }

    @Override
    protected void post(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // Any exception from the action, checked or not, is logged and turned into a 500
            // response carrying the exception message.
            UploadAction.actionFor(req).use(this).post(req, resp);
        } catch (Exception exc) {
            log().error("Error service client upload request.", exc);
            UploadUtils.writeResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, UploadUtils.createError("Error serving upload request", exc.getMessage()));
        }
    }

    protected DocParser parser() {
        return Utils.locate(DocParser.class);
    }

    protected SpoolerRepository spoolerRepository() {
        return Utils.locate(SpoolerRepository.class);
    }

    protected ServiceDefinitionStore serviceStore() {
        return Utils.locate(ServiceDefinitionStore.class);
    }

    /**
     * Session ids are random type-4 UUID strings.
     */
    protected String generateSID() {
        return UUID.randomUUID().toString();
    }

    private boolean hasSpooler(String windowId) {
        return widSpoolerMap.containsKey(windowId);
    }

    private String getSpoolerUri(String windowId) {
        return widSpoolerMap.get(windowId);
    }

    /**
     * Starts the window with an empty session list, replacing any earlier one; retrieveSpoolerUri
     * calls this only when no spooler is bound yet.
     */
    private void registerSpooler(String windowId, String spoolerUri) {
        widSpoolerMap.put(windowId, spoolerUri);
        widSidListMap.put(windowId, new ArrayList<>());
    }

    /**
     * Resolution order: the spooler already bound to the window, then an EF_REUSE_SPOOLER value
     * owned by the request user, then a newly created spooler. The request is taken from the
     * thread's context, so this must run during request handling. Every call refreshes the
     * window's timestamp and so extends its lifetime.
     */
    protected String retrieveSpoolerUri(String windowId, String efReuseSpooler, ServiceInfo targetServiceInfo) throws IOException {
        String spoolerUri;
        final HttpServletRequest req = ContextUtils.getContext().getRequest();
        // Holding the window lock keeps two concurrent first requests for the same window from
        // each creating and registering a spooler.
        synchronized (getLock(windowId)) {
            if (hasSpooler(windowId)) {
                spoolerUri = getSpoolerUri(windowId);
                log().debug(String.format("Retrieved spooler %s for windowId %s", spoolerUri, windowId));
            } else {
                final User user = ServerUtils.getUserFrom(req);
                if (isValidReuseSpooler(efReuseSpooler, user)) {
                    spoolerUri = efReuseSpooler;
                    log().debug(String.format("Reused spooler %s from EF_REUSE_SPOOLER parameter for windowId %s", spoolerUri, windowId));
                } else {
                    spoolerUri = createSpooler(user, targetServiceInfo);
                    log().debug(String.format("New spooler %s created for windowId %s", spoolerUri, windowId));
                }
                registerSpooler(windowId, spoolerUri);
                log().debug(String.format("Registering windowId %s with spooler %s", windowId, spoolerUri));
            }
            touchWid(windowId);
        }
        return spoolerUri;
    }

    /**
     * ConcurrentHashMap.computeIfAbsent is atomic, so concurrent callers for the same id receive
     * the same monitor object.
     */
    private Object getLock(String wid) {
        return widLockMap.computeIfAbsent(wid, k -> new Object());
    }

    /**
     * Called by the cleaner after the rest of the window's state is gone; a later getLock for that
     * id creates a fresh monitor.
     */
    private void removeLock(String wid) {
        widLockMap.remove(wid);
    }

    /**
     * True only when the value is non-void, the spooler exists, the user is non-null and owns it;
     * a missing or foreign spooler logs a warning and the caller falls back to creating one.
     */
    private boolean isValidReuseSpooler(String efReuseSpooler, User user) {
        if (!Utils.isVoid(efReuseSpooler)) {
            final Spooler spooler = spoolerRepository().getSpooler(efReuseSpooler);
            if (spooler == null) {
                log().warn(String.format("Specified spooler from EF_REUSE_SPOOLER %s does not exist", efReuseSpooler));
            } else if (user != null && spooler.belongsTo(user)) {
                return true;
            } else {
                log().warn(String.format("Specified spooler from EF_REUSE_SPOOLER %s does not belong to the current user", efReuseSpooler));
            }
        }
        return false;
    }

    /**
     * Builds the spooler from findSpoolerInfo, tags it with its creator service and the
     * upload-created marker, forces it server-local and hides it, then persists all of this with a
     * single update before returning its URI.
     */
    private String createSpooler(User user, ServiceInfo serviceInfo) throws IOException {
        final SpoolerInfo spoolerInfo = findSpoolerInfo(serviceInfo);
        log().debug(String.format("Target spooler info: %s", spoolerInfo));
        final Spooler spooler = spoolerRepository().create(spoolerInfo, user);
        if (serviceInfo != null) {
            // The creator service URI is recorded only when a target service was given.
            spooler.setMetadata("EF_CREATOR_SERVICE_URI", serviceInfo.getURI());
        }
        spooler.setMetadata(UploadController.METADATA_UPLOAD_CREATED_SPOOLER, "true");
        spooler.forceServerLocal(true);
        setSpoolerHidden(spooler);
        spoolerRepository().update(spooler);
        return spooler.getURI();
    }

    /**
     * A spooler already hidden gets the flag "false", so resetSpoolerHidden later removes the flag
     * but leaves EF_SPOOLER_HIDDEN as it was.
     */
    private void setSpoolerHidden(Spooler spooler) {
        if (!spooler.isHidden()) {
            spooler.setMetadata("EF_SPOOLER_HIDDEN", "true");
            spooler.setMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN, "true");
        } else {
            spooler.setMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN, "false");
        }
    }

    /**
     * Undoes setSpoolerHidden: EF_SPOOLER_HIDDEN is set to "false" only when the flag reads
     * "true", then the flag is removed and the spooler saved. Spoolers without the flag, such as
     * reused ones, are neither changed nor updated.
     */
    private void resetSpoolerHidden(String spoolerUri) {
        final Spooler spooler = spoolerRepository().getSpooler(spoolerUri);
        if (spooler != null) {
            final Spooler.Metadata uploadSetHidden = spooler.getMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN);
            if (uploadSetHidden != null) {
                if (Boolean.parseBoolean(uploadSetHidden.getValue())) {
                    spooler.setMetadata("EF_SPOOLER_HIDDEN", "false");
                }
                spooler.removeMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN);
                spoolerRepository().update(spooler);
            }
        }
    }

    /**
     * Deletion failures reported as ServiceExecuteException are logged and swallowed, so session
     * removal still completes.
     */
    private void deleteSpooler(String spoolerUri) {
        try {
            spoolerRepository().delete(spoolerRepository().getSpooler(spoolerUri));
        } catch (ServiceExecuteException e) {
            log().warn(String.format("Unable to delete spooler %s due to: %s", spoolerUri, e.getMessage()));
        }
    }

    /**
     * A given target service must define spooler info, otherwise IOException; with no service, a
     * default UploadSpoolerInfo rooted at the EF_SPOOLER_DIR property is used.
     */
    private SpoolerInfo findSpoolerInfo(ServiceInfo serviceInfo) throws IOException {
        final SpoolerInfo spoolerInfo;
        if (serviceInfo != null) {
            spoolerInfo = serviceInfo.getSpooler();
            if (spoolerInfo == null) {
                throw new IOException(String.format("No Spooler Info is defined for service %s", serviceInfo.getURI()));
            }
        } else {
            log().debug("Using default UploadSpoolerInfo");
            spoolerInfo = new UploadSpoolerInfo(Utils.getProperty("EF_SPOOLER_DIR"));
        }
        return spoolerInfo;
    }

    /**
     * Precondition: retrieveSpoolerUri has already bound this window, because only registerSpooler
     * creates the session list that the new sid is appended to.
     */
    void registerSessionParams(UploadSessionParams uploadSessionParams) {
        final String wid = uploadSessionParams.getWid();
        synchronized (getLock(wid)) {
            sidParamsMap.put(uploadSessionParams.getSid(), uploadSessionParams);
            widSidListMap.get(wid).add(uploadSessionParams.getSid());
            touchWid(wid);
        }
    }

    private void touchWid(String wid) {
        widTsMap.put(wid, System.currentTimeMillis());
    }

    // Call only within sync{getLock(wid)}
    protected void removeSession(String sid, String cleanup) {
        // Removes the session's params, its id from the window list and all its transaction data;
        // the window keeps its spooler binding and timestamp.
        final UploadSessionParams uploadSessionParams = sidParamsMap.remove(sid);
        // Boolean.parseBoolean accepts only "true" in any case; any other value, null included,
        // keeps the spooler and just resets its hidden flag.
        final boolean spoolerCleanup = Boolean.parseBoolean(cleanup);
        final List<String> widSidList = widSidListMap.get(uploadSessionParams.getWid());
        if (widSidList != null) {
            widSidList.remove(sid);
        }
        TransactionData.remove(sid);
        if (spoolerCleanup) {
            deleteSpooler(uploadSessionParams.getSpoolerUri());
        } else {
            resetSpoolerHidden(uploadSessionParams.getSpoolerUri());
        }
    }

    /**
     * An unknown sid raises IOException instead of returning null, so getSpooler and
     * newTransaction fail before doing any work.
     */
    UploadSessionParams getSessionParams(String sid) throws IOException {
        final UploadSessionParams uploadSessionParams = sidParamsMap.get(sid);
        if (uploadSessionParams == null) {
            throw new IOException(String.format("Session %s does not exist", sid));
        }
        return uploadSessionParams;
    }

    protected Spooler getSpooler(String sid) throws IOException {
        final String spoolerUri = getSessionParams(sid).getSpoolerUri();
        return spoolerRepository().getSpooler(spoolerUri);
    }

    protected long getUploadSessionTimeoutMs() {
        // The property holds hours; for example "2" gives 2 * 3,600,000 = 7,200,000 ms, and a
        // non-numeric value throws NumberFormatException.
        String uploadTimeout = Utils.getProperty("ef.upload.session.timeout", Integer.toString(DEFAULT_UPLOAD_WINDOW_TIMEOUT_HR));
        return Long.parseLong(uploadTimeout) * 60 * 60 * 1000L;
    }

    /**
     * Runs on the controller's timer thread and expires windows whose last activity is older than
     * the session timeout.
     */
    class WindowCleaningThread extends TimerTask {

        @Override
        public void run() {
            final long now = System.currentTimeMillis();
            final long timeout = getUploadSessionTimeoutMs();

            // Iterates over a copy of the keys, so removals made inside the loop do not disturb
            // the iteration.
            for (final String wid : widTsMap.keySet().toArray(new String[0])) {
                synchronized (getLock(wid)) {
                    // The check runs under the window lock, so a concurrent touch lands either
                    // before it (keeping the window) or after removal. Example: touched at 0,
                    // timeout 72 h, cleaner at 75 h gives 75 h > 72 h, so the window is removed.
                    if (now - widTsMap.get(wid) > timeout) {
                        log().debug(String.format("Cleaning upload window %s and all its sessions and transactions", wid));
                        // Unlike removeSession, expired sessions neither delete their spooler nor
                        // reset its hidden flag.
                        removeSessions(wid);
                        widSpoolerMap.remove(wid);
                        widTsMap.remove(wid);
                        // The lock entry is removed last, while this thread still holds the
                        // monitor.
                        removeLock(wid);
                    }
                }
            }
        }

        // Call only within sync{getLock(wid)}
        private void removeSessions(String wid) {
            // Drops each session's params and transaction data, then the window's session list
            // itself.
            if (widSidListMap.containsKey(wid)) {
                for (final String sid : widSidListMap.get(wid)) {
                    log().debug(String.format("Removing session %s", sid));
                    sidParamsMap.remove(sid);
                    TransactionData.remove(sid);
                }
            }
            widSidListMap.remove(wid);
        }

    }

    protected String newTransaction(String sid, String name, String hash) throws IOException {
        // Transaction ids are 8 decimal digits from a secure random source, for example
        // "04718263"; leading zeros are kept because the id is a string.
        final String tid = RandomStringUtils.secure().nextNumeric(8);
        // Looks up the spooler URI and the session's client type for the sid, throwing IOException
        // for an unknown sid, and records them in the transaction data that UploadTransaction
        // later reads back by sid and tid.
        final TransactionData uploadData = TransactionData.newData(sid, tid, getSpooler(sid).getURI(), getSessionParams(sid).getClientType());
        uploadData.setHash(hash);
        // The name set here later becomes the target filename when UploadTransaction writes the
        // file part.
        uploadData.setName(name);
        return tid;
    }

    TransactionData getTransactionData(String sid, String tid) {
        return TransactionData.get(sid, tid);
    }

    protected void removeTransactionData(String sid, String tid) {
        TransactionData.remove(sid, tid);
    }

}
