/*
 * Keeps the shared registry of spoolers in two distributed maps, one from spooler URI to spooler
 * and one from guest id to the URIs shared with that guest, and hands callers per-thread
 * SpoolerProxy objects instead of the stored ones. Reads go through a thread-local proxy cache
 * filled on demand from the central map. Writes come back through update, which locks the URI
 * entry, copies the proxy's changes onto the stored spooler and stores it again. Deletion locks
 * the URI, runs RemoveSpoolerService through the service executor and removes or renames the
 * working directory, and only then drops the spooler from both maps and the cache. init must run
 * after construction: it prunes or re-indexes stored spoolers under a map-wide lock and then
 * starts the reaper.
 */
package com.raldanor.server.spoolers;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.context.ExecutionContext;
import com.raldanor.common.service.RemoveSpoolerService;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.service.SpoolerReaper;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.server.enterprise.SpoolerDataStructureProvider;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.hazelcast.map.IMap;
import com.hazelcast.query.Predicates;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * The datastore for spoolers. It is responsible for their registration and unregistration from the
 * repository. It deletes the corresponding spooler directory.
 */
public class DefaultSpoolerRepository implements SpoolerRepository {

    /**
     * Seconds that the per-key tryLock calls on either map wait before giving up with an error
     * log; initSpoolers uses its own 300-second wait instead.
     */
    private static final int TRYLOCK_WAIT_SECS = 90;
    /**
     * Prefix given to a working directory that could not be deleted, e.g. /repo/abc becomes
     * /repo/DEAD_abc.
     */
    private static final String DEATH_PREFIX = "DEAD_";
    /**
     * System property read by resetRepository; only the text "true", in any case, turns on pruning
     * at startup of spoolers whose directories are gone.
     */
    private static final String EF_RESET_REPOSITORY_ONSTARTUP = "ef.reset.repository.onstartup";

    private final SpoolerFactory spoolerFactory;
    private final ServiceExecutor serviceExecutor;
    private final AuthorizationManager aclManager;
    private final RaldaNorPostProcessor postProcessor;
    /**
     * Guest index from guest id to the list of spooler URIs visible to that guest; each list is
     * read, changed locally and written back with put.
     */
    private final IMap<String, List<String>> spoolerUriByGuest;
    /**
     * Central store keyed by spooler URI; per-key locks on this map serialize add, delete and
     * update of one spooler.
     */
    private final IMap<String, Spooler> spoolers;
    /**
     * Per-thread cache from URI to proxy; each thread starts with its own empty HashMap, so a
     * proxy handed out on one thread is never seen by another.
     */
    private final ThreadLocal<Map<String, Spooler>> spoolerProxyMaps = ThreadLocal.withInitial(HashMap::new);
    private final SpoolerDataStructureProvider hazelcast;
    private final SpoolerReaper reaper;

    /**
     * Read and written only inside synchronized methods of this instance.
     */
    private boolean isShutdown = false;

    @Inject
    public DefaultSpoolerRepository(@Named("repositoryDir") File repositoryDirectory, SpoolerFactory spoolerFactory, SpoolerDataStructureProvider spoolerDsp, ServiceExecutor serviceExecutor, AuthorizationManager aclManager,
            RaldaNorPostProcessor postProcessor) {
        // The repository directory is checked before any field is set, so if it cannot be created
        // an Error is thrown and no instance is built.
        super();
        // Check the repository exists, could be deleted
        initRepositoryDir(repositoryDirectory);
        this.spoolerFactory = spoolerFactory;
        this.serviceExecutor = serviceExecutor;
        this.aclManager = aclManager;
        this.postProcessor = postProcessor;
        hazelcast = spoolerDsp;
        // Both maps come from the data structure provider, so every repository built on the same
        // provider shares the same spoolers and guest index.
        spoolerUriByGuest = hazelcast.getSpoolerGuestsMap();
        spoolers = hazelcast.getSpoolerMap();
        // The reaper gets the provider's timestamp structure; it is started only by init and
        // cancelled by shutdown.
        reaper = new DefaultSpoolerReaper(hazelcast.getReaperTimestamp());
    }

    @Override
    public void init() {
        try {
            initSpoolers();

            // Reached only when initSpoolers returns normally; an interrupt while waiting for the
            // map lock skips the reaper start and marks the repository shut down instead.
            reaper.start();
        } catch (InterruptedException exc) {
            getLog().warn("It was interrupted while initializing.");

            shutdown();
        }
    }

    /**
     * Shuts down the repository
     */
    @Override
    public synchronized void shutdown() {
        // Both steps run under the same monitor as isShutdown, so a caller that sees true sees it
        // only after the cancel call has returned.
        isShutdown = true;
        reaper.cancel();
    }

    /**
     * Is shutdown
     * 
     * @return true if shutdown, false otherwise
     */
    public synchronized boolean isShutdown() {
        return isShutdown;
    }

    /**
     * Init the spooler list
     * 
     * @throws InterruptedException
     *             if interrupted
     */
    private void initSpoolers() throws InterruptedException {
        // Waits up to 300 seconds for the map-wide lock named MAPLOCK; if it is not obtained the
        // method returns without touching any spooler, and init still starts the reaper.
        if (spoolers.tryLock("MAPLOCK", 300, TimeUnit.SECONDS)) {
            try {
                // be sure this initialization is done only once.
                if (hazelcast.getSpoolersInitFlag().compareAndSet(0L, 1L)) {
                    // Each stored spooler is either dropped, when the reset property is on and its
                    // directory is gone, or kept, logged if its directory is missing, given a
                    // default project and re-indexed for its guests.
                    for (Spooler spooler : spoolers.values()) {
                        if (shouldDelete(spooler)) {
                            spoolers.remove(spooler.getURI());
                        } else {
                            initSpooler(spooler);
                        }
                    }
                }
            } finally {
                spoolers.unlock("MAPLOCK");
            }
        }
    }

    /**
     * Init a spooler
     * 
     * @param spooler
     *            - the spooler to be inited.
     */
    private void initSpooler(Spooler spooler) {
        checkWorkingDir(spooler);
        setupSpoolerProjectMetadata(spooler);
        addToGuestSpoolersMap(spooler);
    }

    private void checkWorkingDir(Spooler spooler) {
        // Logs only when INFO is enabled; a missing directory never removes the entry here, since
        // shouldDelete has already decided that before this runs.
        if (!spooler.getWorkingDirectory().exists() && getLog().isInfoEnabled()) {
            getLog().info("Spooler directory (" + spooler.getWorkingDirectory().getAbsolutePath() + ") does not exist but repository entry has not been removed");
        }
    }

    /**
     * Logger
     */
    protected Log getLog() {
        // Looks the log up by the runtime class, so a subclass logs under its own name.
        return LogFactory.getLog(getClass());
    }

    protected SpoolerFactory spoolerFactory() {
        return spoolerFactory;
    }

    protected void initRepositoryDir(File repository) {
        // mkdirs is tried only when the path is missing; a path that already exists passes,
        // whether or not it is a directory.
        if (!repository.exists() && !repository.mkdirs()) {
            if (getLog().isFatalErrorEnabled()) {
                getLog().fatalError("couldn't create repository (" + repository.getAbsolutePath() + ")");
            }
            // An Error rather than an exception, thrown from the constructor, so handlers that
            // catch only Exception do not intercept it.
            throw new Error("EF Portal couldn't create repository (" + repository.getAbsolutePath() + ")");
        } else if (getLog().isDebugEnabled()) {
            getLog().debug("using spoolerDir (" + repository.getAbsolutePath() + ")");
        }
    }

    /**
     * Should delete.
     * 
     * @return true, if the spooler's working directory does not exist and the reset repository property is true
     */
    private static boolean shouldDelete(Spooler spooler) {
        // Both conditions are needed: with the property unset every spooler is kept, and with it
        // set a spooler whose directory still exists is kept.
        return (resetRepository() && !spooler.getWorkingDirectory().exists());
    }

    /**
     * Checks for the presence of the ef.reset.repository.onstartup property.
     * 
     * @return true, if the property is present and it is equals (case insensitive) to "true"
     */
    private static boolean resetRepository() {
        // Boolean.parseBoolean yields false for a missing property, so by default stored entries
        // are kept.
        return Boolean.parseBoolean(Utils.getProperty(EF_RESET_REPOSITORY_ONSTARTUP));
    }

    @Override
    public Set<Spooler> getAllSpoolers() {
        // Refreshes this thread's proxy cache against the central map first, then copies the
        // proxies into a new set so callers cannot change the cache.
        return new HashSet<>(getFullProxyMap().values());
    }

    @Override
    public Spooler create(SpoolerInfo spoolerInfo, User user) {
        // The factory result is cast to SpoolerImpl because proxies are built only around that
        // class.
        SpoolerImpl spoolerImpl = (SpoolerImpl) spoolerFactory().create(spoolerInfo, user);
        // add throws SpoolerCreateException for a duplicate URI before any proxy exists; a spooler
        // that add skips for negative ttl or deleted state still gets a proxy.
        add(spoolerImpl);
        return createAndPutProxy(spoolerImpl);
    }

    void add(Spooler spooler) {
        if (spooler == null) {
            throw new IllegalArgumentException("Null spooler");
        }

        // The per-URI lock makes the duplicate check and the store one step, so two creators of
        // the same URI cannot both succeed.
        spoolers.lock(spooler.getURI());
        try {
            if (spoolers.containsKey(spooler.getURI())) {
                throw new SpoolerCreateException("Duplicate spooler with uri (" + spooler.getURI() + ")");
            }

            // A spooler with negative ttl or already marked deleted is never stored; e.g. ttl -1
            // leaves both maps unchanged.
            if ((spooler.ttl() < 0) || spooler.isDeleted()) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Spooler (" + spooler + ") NOT added to internal maps");
                }
            } else {
                addToMaps(spooler);

                if (getLog().isDebugEnabled()) {
                    getLog().debug("Spooler (" + spooler + ") added to internal maps");
                }
            }
        } finally {
            spoolers.unlock(spooler.getURI());
        }
    }

    /**
     * Stores the spooler, then indexes it under each of its guests; update reuses this so guests
     * added by a change are indexed too.
     */
    private void addToMaps(Spooler spooler) {
    	addToSpoolersMap(spooler);
    	addToGuestSpoolersMap(spooler);
    }

	private static void setupSpoolerProjectMetadata(Spooler spooler) {
		// Fills the project only when it is absent, using the ef.spooler.default.project property
		// or "Default".
		if (spooler.getMetadata("EF_SPOOLER_PROJECT") == null) {
			spooler.setMetadata("EF_SPOOLER_PROJECT", Utils.getProperty("ef.spooler.default.project", "Default"));
		}
	}

	private void addToSpoolersMap(Spooler spooler) {
		// A ttl of 0 means the Hazelcast entry never expires, so it stays until delete removes it.
		spoolers.set(spooler.getURI(), spooler, 0, TimeUnit.DAYS);
	}

	private void addToGuestSpoolersMap(Spooler spooler) {
		// One locked read-modify-write per guest; a guest whose lock times out is skipped with an
		// error log while the others are still processed.
		for (SpoolerGuest guest : spooler.getGuests()) {
		    addToGuestSpoolers(guest.getId(), spooler.getURI());
		}
	}

	private void removeFromGuestSpoolers(Spooler spooler) {
		for (SpoolerGuest guest : spooler.getGuests()) {
		    removeFromGuestSpoolers(guest.getId(), spooler.getURI());
		}
	}

    private void removeFromGuestSpoolers(String guestId, String spoolerUri) {
        try {
            // Locks only this guest's key, for up to 90 seconds, so changes for different guests
            // do not wait on each other.
            if (spoolerUriByGuest.tryLock(guestId, TRYLOCK_WAIT_SECS, TimeUnit.SECONDS)) {
                // The list content is not shared between threads
                try {
                    List<String> tmpSpoolerUriList;
                    List<String> spoolerUriList = tmpSpoolerUriList = spoolerUriByGuest.get(guestId);
                    if (spoolerUriList == null) {
                        spoolerUriList = new ArrayList<>();
                    }
                    
                    // The put happens when the URI was in the list or when the guest had no list;
                    // e.g. a guest with no entry ends up with an empty list stored, while a list
                    // lacking the URI is left as it is.
                    if (spoolerUriList.remove(spoolerUri) || tmpSpoolerUriList == null) {
                        // update only if the spooler was removed from the list or it's a new list
                        spoolerUriByGuest.put(guestId, spoolerUriList);
                    }
                } finally {
                    spoolerUriByGuest.unlock(guestId);
                }
            } else {
                // On timeout the index is left unchanged and the caller is not told.
                getLog().error("Failed to get spooler uri list for guest (" + guestId + "), timeout expired.");
            }
        } catch (InterruptedException exc) {
            getLog().error("Failed to get spooler uri list for guest (" + guestId + "), the thread was interrupted.");
        }
    }

    private void addToGuestSpoolers(String guestId, String spoolerUri) {
        try {
            if (spoolerUriByGuest.tryLock(guestId, TRYLOCK_WAIT_SECS, TimeUnit.SECONDS)) {
                // The list content is not shared between threads
                try {
                    List<String> spoolerUriList = spoolerUriByGuest.get(guestId);
                    if (spoolerUriList == null) {
                        spoolerUriList = new ArrayList<>();
                    }

                    // The contains check keeps each URI at most once per guest, so re-indexing the
                    // same spooler in init or update adds no duplicate and skips the write.
                    if (!spoolerUriList.contains(spoolerUri)) {
                        spoolerUriList.add(spoolerUri);
                        // a put is needed to store the updated list
                        spoolerUriByGuest.put(guestId, spoolerUriList);
                    }
                } finally {
                    spoolerUriByGuest.unlock(guestId);
                }
            } else {
                getLog().error("Failed to get spooler uri list for guest (" + guestId + "), timeout expired.");
            }
        } catch (InterruptedException exc) {
            getLog().error("Failed to get spooler uri list for guest (" + guestId + "), the thread was interrupted.");
        }
    }

    private Collection<Spooler> getUserSpoolers(String username) {

        // A null owner name yields an empty list without querying the map.
        Collection<Spooler> spoolerCollection = Collections.emptyList();
        if (username != null) {
            // Distributed query on the ownerName attribute of the stored spoolers; it returns
            // stored objects, which callers then wrap in proxies.
            spoolerCollection = spoolers.values(Predicates.equal("ownerName", username));
        }
        return spoolerCollection;
    }

    private Collection<Spooler> getGuestSpoolerList(SpoolerGuest guest) {
        // Fetches every URI listed for the guest in one getAll call; a URI with no stored spooler
        // is simply absent from the result.
        return spoolers.getAll(new HashSet<>(getGuestSpoolerUriList(guest.getId()))).values();
    }

    private List<String> getGuestSpoolerUriList(String guestId) {
        List<String> emptyList = new ArrayList<>();
        // putIfAbsent both reads the list and creates an entry for an unknown guest; e.g. a first
        // query for guest g stores g -> [] and returns that empty list.
        List<String> uriList = spoolerUriByGuest.putIfAbsent(guestId, emptyList);
        return uriList != null ? uriList : emptyList;
    }

    @Override
    public boolean delete(Spooler spooler) throws ServiceExecuteException {
        // A plain delete is not a reaper request, so the canLive check in deleteImpl does not
        // apply.
        return delete(spooler, false);
    }

    @Override
    public boolean delete(Spooler spooler, boolean isReaper) throws ServiceExecuteException {
        boolean wasDestroyed = false;
        // A null spooler returns false without locking anything.
        if (spooler != null) {
            String spoolerUri = spooler.getURI();
            // The URI lock is held across the remove service and the map cleanup, so add and
            // update for this URI wait until deletion ends.
            spoolers.lock(spoolerUri);
            try {
                if (deleteImpl(spooler, isReaper)) {

                    if (getLog().isDebugEnabled()) {
                        getLog().debug(String.format("Spooler (%s) is going to be destroyed", spooler));
                    }

                    // Maps and cache are cleaned only when the service reported deletion and the
                    // directory was removed or renamed; otherwise the entry stays and false is
                    // returned.
                    removeFromMaps(spooler);

                    wasDestroyed = true;

                    getLog().debug("removed spooler (" + spoolerUri + ")");
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Spooler (" + spoolerUri + ") has not been removed.");
                    }
                }
            } finally {
                spoolers.unlock(spoolerUri);
            }
        }

        return wasDestroyed;
    }

    /**
     * Runs the remove spooler service on the provided spooler and deletes
     * its working directory.
     * 
     * @param spooler
     *            the spooler to be removed
     * @return this method returns true if the service removed the spooler
     *         and the directory deletion is successful, false otherwise.
     */
    boolean deleteImpl(Spooler spooler, boolean isReaper) throws ServiceExecuteException {
        // Checked before any service runs, so a reaper request for a spooler that can still live
        // returns false at once.
        if (isReaper && spooler.canLive()) {
            // the reaper asks to delete this spooler but in the meanwhile
            // someone else increased the ttl, so just cancel the
            // reaper request to delete
            return false;
        }

        // Uses the context user when there is one, else a user built from the owner name.
        User user = retrieveUser(ContextUtils.getContext(), spooler);

        RemoveSpoolerService rss = new RemoveSpoolerService(spooler, isReaper, user);
        boolean result = false;

        try {
            // no context info (sync deletion on disposer). Maybe context is needed during execution
            if (isReaper || isEmptyContext()) {
                // will execute in asynch mode or without a real context. Create a new one for this thread.
                try (final SynthesizedExecutionEnvironment ignored = new SynthesizedExecutionEnvironment(user, rss.getServiceInfo())) {
                    // The synthesized environment is closed by try-with-resources after
                    // executeDelete, whatever the result.
                    result = executeDelete(user, rss, spooler);
                }
            } else {
                // will execute in sync mode. Use the HTTP thread.
                result = executeDelete(user, rss, spooler);
            }
        } catch (ServiceExecuteException see) {
            // ServiceExecuteException reaches the caller unchanged, and delete's finally block
            // still unlocks the URI.
            throw see;
        } catch (Exception exc) {
            // Any other failure is only logged; the result stays false and the spooler stays in
            // both maps.
            getLog().error("Error removing spooler (" + spooler.getURI() + ") - " + exc.getClass().getName() + ": " + exc.getMessage());
        }

        return result;
    }

    private boolean isEmptyContext() {
        // A context without an HTTP request counts as empty; executeDelete needs a request to set
        // its marker attribute.
        return ContextUtils.getContext().getRequest() == null;
    }

    private boolean executeDelete(final User user, RemoveSpoolerService rss, final Spooler spooler) throws ServiceExecuteException {
        final HttpServletRequest request = ContextUtils.getContext().getRequest();
        // The marker stays on the request while the remove service runs and is removed in the
        // finally block even if the service throws.
        request.setAttribute("IS_ON_SPOOLER_REMOVAL", "true");
        try {
            final RemoveSpoolerService rssResult = (RemoveSpoolerService) serviceExecutor.execute(rss);
            // The && short-circuits, so the directory is touched only when the service reports the
            // spooler deleted.
            final boolean spoolerDirDeleted = rssResult.spoolerDeleted() && deleteSpoolerDir(spooler);
            if (getLog().isDebugEnabled()) {
                getLog().debug("RemoveSpoolerService executed on spooler (" + spooler.getURI() + ") - exitCode (" + rssResult.exitCode() + ")");
            }

            // The service output goes through ACL and post-processing whether or not the deletion
            // succeeded.
            final Node outputNode = rssResult.toNode();
            applyACL(outputNode, spooler.getOwnerName());
            postProcess(outputNode, user);

            // for the final result the spooler dir need to be deleted too
            return rssResult.spoolerDeleted() && spoolerDirDeleted;
        } finally {
            request.removeAttribute("IS_ON_SPOOLER_REMOVAL");
        }
    }

    private boolean deleteSpoolerDir(Spooler spooler) {
        File directory = spooler.getWorkingDirectory();
        // When deleteDir fails, a successful rename to a DEAD_ name still counts as success, so
        // the spooler leaves the repository.
        if (!deleteDir(directory, getLog())) {
            // it's not possible to delete the spooler
            getLog().error("Spooler (" + directory.getAbsolutePath() + ") NOT removed");
            return createDeadSpooler(directory, spooler.getOwnerName());
        }
        return true;
    }

    /**
     * Renames the spooler working dir adding the dead prefix to its name.
     * 
     * @param dir
     *            - the spooler working dir.
     * 
     * @return true if the directory could be renamed
     */
    private static boolean createDeadSpooler(File dir, String username) {
        // Puts the path, with backslashes turned into slashes, and the owner into the logging
        // context before the dead-spooler log lines are written.
        addToLoggingContext(dir.getAbsolutePath(), username);
        boolean deadSpoolerCreated = false;
        String oldName = dir.getAbsolutePath();
        String newName = dir.getParent() + File.separator + DEATH_PREFIX + dir.getName();

        // renameTo reports failure by returning false rather than throwing, which becomes the
        // result of the whole delete.
        if (dir.renameTo(new File(newName))) {
            getDeadSpoolerLog().info("Spooler (" + oldName + ") was renamed to (" + newName + ")");
            deadSpoolerCreated = true;
        } else {
            getDeadSpoolerLog().warn("COULD NOT rename spooler (" + dir.getAbsolutePath() + ") to (" + newName + ")");
        }
        return deadSpoolerCreated;
    }

    private static void addToLoggingContext(String absPath, String username) {
        LoggingContext context = LoggingContext.getCurrentLoggingContext();
        context.add("EF_SPOOLER", absPath.replace('\\', '/'));
        context.add("EF_USER", username);
    }

    /**
     * Access to custom logger, used for vetoed spooler deletion.
     * 
     * @return the log for dead spoolers.
     */
    private static Log getDeadSpoolerLog() {
        // A named log rather than the class log, so renamed and unrenamable directories are
        // recorded in one place.
        return LogFactory.getLog("deadspooler");
    }

    /**
     * Delete the working directory provided.
     * 
     * @param dir
     *            the working directory to be removed
     * 
     * @return true if the deletion operation is successful
     */
    private static boolean deleteDir(File dir, Log log) {
        String absPath = dir.getAbsolutePath();
        // A missing directory counts as deleted, so deleting an entry whose directory is already
        // gone still returns true.
        if (!dir.exists()) {
            if (log.isDebugEnabled()) {
                log.debug(absPath + " does not exist.");
            }
            return true;
        }

        // never delete a path containing a wildcard
        if (absPath.indexOf('*') != -1) {
            // Returning false here sends the caller to the rename fallback.
            return false;
        }

        // File.delete removes a file or an empty directory and returns false otherwise, which also
        // leads to the rename fallback.
        if (dir.exists())
            return dir.delete();
        else
            return true;
    }

    /**
     * Retrieve user starting from context information, or create a new one.
     * 
     * @param context
     *            the context
     * @param spooler
     *            the spooler object
     * @return the user retrieved
     */
    private static User retrieveUser(ExecutionContext context, Spooler spooler) {
        User user;
        // A null context or a context without a user falls back to the owner; e.g. a reaper call
        // with no logged-in user acts as the owner.
        if (context == null || context.getUser() == null) {
            user = new User(spooler.getOwnerName());
        } else {
            user = ContextUtils.getContext().getUser();
        }
        return user;
    }

    /**
     * Apply ACL information to provided node.
     * 
     * @param node
     *            the DOM tree to be updated
     * @param username
     *            the user requesting data
     */
    private void applyACL(Node node, String username) {
        // A null output node skips ACL, so no document is needed when the service produced
        // nothing.
        if (node != null) {
            // apply ACL using the default plugin path of the remove spooler service
            aclManager.applyACL(node.getOwnerDocument(), username, RemoveSpoolerService.DEFAULT_PLUGIN_PATH);
        }
    }

    /**
     * Run post-processing operation on the provided document.
     * 
     * @param node
     *            the node to be transformed.
     */
    private void postProcess(Node node, User user) {
        if (node != null) {
            // The post-processor receives the user, this repository and the authentication
            // manager, plus request and response only when the current context has them.
            final Map<String, Object> environment = new HashMap<>();
            environment.put("user", user);
            environment.put("repository", this);
            environment.put("authentication.manager", Utils.locate(AuthenticationManager.class));

            HttpServletRequest request = ContextUtils.getContext().getRequest();
            HttpServletResponse response = ContextUtils.getContext().getResponse();

            if (request != null) {
                environment.put("request", request);
            }

            if (response != null) {
                environment.put("response", response);
            }

            postProcessor.process(node.getOwnerDocument(), environment);
        }
    }

    /**
     * Clean internal maps removing the provided spooler object
     * 
     * @param spooler
     *            to be removed from the internal maps
     */
    private void removeFromMaps(Spooler spooler) {
        if (spooler != null) {
            // Removes from the central map, this thread's proxy cache and each guest list; caches
            // on other threads are pruned by their next getAllSpoolers call.
            spoolers.remove(spooler.getURI());
            getProxyMap().remove(spooler.getURI());
            removeFromGuestSpoolers(spooler);
        }
    }

    @Override
    public Spooler getSpooler(String uri) {
    	Spooler spooler = null;

    	// A null or void URI returns null without touching any cache.
    	if (!Utils.isVoid(uri)) {
	        spooler = getSpoolerProxy(uri);
    	}

    	return spooler;
    }

    private Spooler getSpoolerProxy(Spooler spoolerImpl) {
    	// Reuses this thread's proxy for the URI when present, else wraps the given stored object
    	// and caches it.
    	Spooler spooler = getProxyMap().get(spoolerImpl.getURI());

    	if (spooler == null) {
    		spooler = createAndPutProxy((SpoolerImpl) spoolerImpl);
    	}

    	return spooler;
    }

    Spooler getSpoolerProxy(String uri) {
        Spooler spooler;

        // A cached proxy is returned without checking the central map; a miss reads the central
        // map and returns null for an unknown URI, caching nothing.
        if (getProxyMap().containsKey(uri)) {
        	spooler = getProxyMap().get(uri);
        } else {
        	spooler = createAndPutProxy(uri);
        }

        return spooler;
    }

    private Spooler createAndPutProxy(String uri) {
        Spooler spooler = null;
        Spooler spoolerImpl = spoolers.get(uri);

        if (spoolerImpl != null) {
        	spooler = createAndPutProxy((SpoolerImpl) spoolerImpl);
        }
        
        return spooler;
    }

    private Spooler createAndPutProxy(SpoolerImpl spooler) {
		SpoolerProxy proxy = new SpoolerProxy(spooler, this);
		// Replaces any proxy already cached for the URI on this thread.
		getProxyMap().put(spooler.getURI(), proxy);
		return proxy;
	}

	SpoolerImpl getSpoolerImpl(String uri) {
    	// Direct access to the stored object by URI for package callers; null when absent.
    	return (SpoolerImpl) spoolers.get(uri);
    }

    @Override
    public List<Spooler> getSpoolers(User user) {
        // A null user or void username gives an empty list; only spoolers owned by the user are
        // returned, not those shared with them.
        String username = user != null ? user.getUsername() : null;

        List<Spooler> spoolers = new ArrayList<>();
        if (!Utils.isVoid(username)) {
            spoolers = getSpoolerProxies(getUserSpoolers(username));
        }
        return spoolers;
    }

    private static <T> Collection<T> union(Collection<T> coll1, Collection<T> coll2) {
        // Plain concatenation that keeps duplicates; querySpoolers removes them afterwards.
        List<T> list = new ArrayList<>(coll1.size() + coll2.size());
        list.addAll(coll1);
        list.addAll(coll2);
        return list;
    }

    private List<Spooler> getSpoolerProxies(Collection<Spooler> spoolers) {
        // Maps each stored spooler to this thread's proxy, creating and caching proxies as needed.
        return spoolers.stream().map(this::getSpoolerProxy).collect(Collectors.toList());
    }

	@Override
	public void update(Spooler spooler) {
		if (spooler == null) {
			throw new IllegalArgumentException("Invalid null spooler");
		}

		// Non-proxy input is only logged here; the cast below still requires a SpoolerProxy.
		if (!(spooler instanceof SpoolerProxy)) {
			getLog().error(
					"Update spooler (" + spooler.getURI() + "), instance of class (" + spooler.getClass()
							+ ") should not happen");
		}

		getLog().debug("Updating spooler (" + spooler.getURI() + ")");

		assert spooler instanceof SpoolerProxy;

		update((SpoolerProxy) spooler);
	}

    /**
     * Updates persistence spooler information if needed
     * 
     * @param spoolerProxy
     *            the spooler proxy holding the properties to be updated
     */
    void update(SpoolerProxy spoolerProxy) {
    	String spoolerUri = spoolerProxy.getSpoolerUri();

        try {
            // Unlike add and delete, waits at most 90 seconds for the URI lock and then gives up
            // with an error log.
            if (spoolers.tryLock(spoolerUri, TRYLOCK_WAIT_SECS, TimeUnit.SECONDS)) {
                try {
                	SpoolerImpl spooler = (SpoolerImpl) spoolers.get(spoolerUri);
                    if (spooler != null) {
                    	// Order matters: the proxy's changes go onto the stored object, the proxy
                    	// is then cleaned, and only then is the object stored again with its guest
                    	// entries.
                    	spoolerProxy.update(spooler);

                    	spoolerProxy.clean();

                        addToMaps(spooler);
                    } else {
                    	// A spooler deleted in the meantime is not recreated; the proxy's changes
                    	// are dropped.
                    	getLog().warn("Failed to update spooler (" + spoolerUri + "), it's no more on the repository!");
                    }
                } finally {
                    spoolers.unlock(spoolerUri);
                }
            } else {
                getLog().error("Failed to update spooler (" + spoolerUri + "), lock timeout expired.");
            }
        } catch (InterruptedException exc) {
            getLog().error("Failed to update spooler (" + spoolerUri + "), the thread was interrupted.");
        }
    }

    private Map<String, Spooler> getFullProxyMap() {
    	return updateProxyMap();
    }

    private Map<String, Spooler> getProxyMap() {
        return spoolerProxyMaps.get();
    }

    private Map<String, Spooler> updateProxyMap() {
    	// Get the proxy map of the current thread
    	Map<String, Spooler> proxyMap = getProxyMap();

    	// Example: cache {a, b} and central {b, c} drop a, then add a proxy for c, while b keeps
    	// its existing proxy.
    	synchronized (proxyMap) {
	    	// remove proxy if no more in central map
	        Set<String> proxyKeySet = new HashSet<>(proxyMap.keySet());
	        for (String proxyKey : proxyKeySet) {
	        	if (!spoolers.containsKey(proxyKey)) {
	        		proxyMap.remove(proxyKey);
	        	}
	        }
	
	        // add proxy from central map
	        Set<String> centralKeySet = new HashSet<>(spoolers.keySet());
	        // Subtracts the keys cached before pruning, so proxies that stayed in the cache are
	        // not rebuilt.
	        centralKeySet.removeAll(proxyKeySet);
	        for (String key : centralKeySet) {
	        	createAndPutProxy(key);
	        }	
    	}

    	return proxyMap;
    }

    /**
     * Clear the spooler proxy map
     */
    public void clearSpoolerProxyMap() {
        spoolerProxyMaps.get().clear();
        // Removing the ThreadLocal value makes the next access on this thread start from a new
        // empty map, so the thread carries no proxies into later work.
        spoolerProxyMaps.remove();
    }

	@Override
	public List<Spooler> querySpoolers(User user, Predicate<Spooler> predicate) {
    	// Merges owned spoolers with those shared with a guest of the same name, deduplicates by
    	// equals, filters, then wraps them; a null user throws before any query.
    	return getSpoolerProxies(union(getUserSpoolers(user.getUsername()), 
    								  getGuestSpoolerList(SpoolerGuest.newSpoolerGuest(user.getUsername())))
    						.stream().distinct().filter(predicate).collect(Collectors.toList()));
	}

	@Override
	public List<Spooler> querySpoolers(Predicate<Spooler> predicate) {
		// Runs the predicate locally over every stored spooler rather than as a map query.
		return getSpoolerProxies(spoolers.values().stream().filter(predicate).collect(Collectors.toList()));
	}
}
