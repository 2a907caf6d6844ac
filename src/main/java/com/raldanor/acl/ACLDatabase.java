/*
 * Aggregates ACL and actor definitions from an ordered list of authorization.xconf files: the main
 * configuration files first, then one per plug-in in each of two plug-in locations. Lookups walk
 * that list in order and return the first match. Each file is loaded lazily into an ACLDocument
 * that is cached and guarded by a per-path lock. The list is rebuilt at most once per discovery
 * interval, files that vanish are dropped from the cache, and files that fail to load are recorded
 * as faulty until they load. asXML reports the cached documents and recorded faults as one status
 * element.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.FileTimestampCache;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class ACLDatabase implements ActorProvider, ACLProvider {

    // This List is not immutable. Could be replaced by a fresh one, but its
    // Objects don't change outside the constructor
    private List<File> xconfFiles;

    /**
     * Time in ms of the last rediscovery. It starts at 0, so the first getXconfFiles call after
     * construction rebuilds the list again, although the constructor already built it.
     */
    private final AtomicLong lastLoadTime = new AtomicLong(0);

    private static final String CONF = "conf";

    private static final String XCONF = "authorization.xconf";

    /**
     * Loaded documents keyed by absolute path; getACLDocument adds and evicts entries here.
     */
    private final Map<String, ACLDocument> aclDocuments = new ConcurrentHashMap<>();

    /**
     * One monitor per absolute path, created on demand and never removed. Loads of different files
     * don't block each other, and two threads never build the same document at once.
     */
    private final ConcurrentHashMap<String, Object> lockMap = new ConcurrentHashMap<>();

    /**
     * Paths whose last load attempt threw, with the exception message; an entry is removed when
     * that path later loads.
     */
    private final Map<String, FaultyConfiguration> faultyConfigurations = new ConcurrentHashMap<>();

    /**
     * The property is read in seconds and converted to ms; with the default "10" this is 10 * 1000
     * = 10000 ms. A non-numeric value makes Long.parseLong throw out of getXconfFiles.
     */
    private long getPluginsDiscoveryInterval() {
        return Long.parseLong(Utils.getProperty("ef.authorization.xconf.plugins.discovery.interval.sec", "10")) * 1000L;
    }

    ACLDatabase() {
        this.xconfFiles = buildXConfFileList();
    }

    /**
     * Returns the cached document for the file, loading it when not yet cached, or null if the
     * file is absent or fails to load. A failed load is not cached, so it is tried again on every
     * later call.
     */
    private ACLDocument getACLDocument(final File xconf) {
        synchronized (getDocumentLock(xconf)) {
            // A file that disappeared after being cached is evicted and null returned. A missing
            // file that was never cached falls through and also yields null.
            if (!FileTimestampCache.getInstance().exists(xconf) && aclDocuments.containsKey(xconf.getAbsolutePath())) {
                aclDocuments.remove(xconf.getAbsolutePath());
                return null;
            }
            ACLDocument aclDocument = aclDocuments.get(xconf.getAbsolutePath());
            if (aclDocument == null) {
                if (FileTimestampCache.getInstance().exists(xconf)) {
                    try {
                        aclDocument = createAclDocument(xconf);
                    } catch (final Exception e) {
                        faultyConfigurations.put(xconf.getAbsolutePath(), new FaultyConfiguration(xconf.getAbsolutePath(), e.getMessage()));
                        if (getLog().isErrorEnabled()) {
                            getLog().error("skipping plug-in ACL database: " + xconf.getAbsolutePath(), e);
                        }
                    }
                }
                // Only a successful load is cached, and that also clears any earlier fault
                // recorded for the path.
                if (aclDocument != null) {
                    aclDocuments.put(xconf.getAbsolutePath(), aclDocument);
                    faultyConfigurations.remove(xconf.getAbsolutePath());
                }
            }
            return aclDocument;
        }
    }

    private Object getDocumentLock(final File xconf) {
        return lockMap.computeIfAbsent(xconf.getAbsolutePath(), k -> new Object());
    }

    /**
     * Non-private and non-final, so a subclass can replace how one file becomes an ACLDocument;
     * getACLDocument catches anything it throws.
     */
    ACLDocument createAclDocument(final File xconf) throws SourceCreateException, SAXException, IOException {
        return new ACLDocument(xconf);
    }

    /**
     * Returns the actor with this id from one file, or null if the file could not be loaded or
     * doesn't define it; the lookup may trigger the file's first load.
     */
    private ACLActor getActorFromXconf(final String id, final File aclXconf) {
        final ACLDocument database = getACLDocument(aclXconf);
        if (database != null) {
            getLog().debug(String.format("Searching actor: %s in file: %s", id, aclXconf));
            final ACLActor actor = database.getActor(id);
            if (actor != null) {
                getLog().debug(String.format("Found actor: %s in file: %s", id, aclXconf));
                return actor;
            }
        }
        return null;
    }

    /**
     * Same lookup as getActorFromXconf, but for an ACL id.
     */
    private ACL getAclFromXconf(final String id, final File aclXconf) {
        final ACLDocument database = getACLDocument(aclXconf);
        if (database != null) {
            getLog().debug(String.format("Searching ACL: %s in file: %s", id, aclXconf));
            final ACL acl = database.getACL(id);
            if (acl != null) {
                getLog().debug(String.format("Found ACL: %s in file: %s", id, aclXconf));
                return acl;
            }
        }
        return null;
    }

    @Override
    public ACLActor getActor(final String id) {
        for (final File xconf : getXconfFiles()) {
            final ACLActor actor = getActorFromXconf(id, xconf);
            if (actor != null) {
                return actor;
            }
        }

        return null;
    }

    /**
     * Unions the ACL ids chosen by every loadable document for this ApplyACLInfo. Returns null
     * both for a null applyacl and when nothing is selected; otherwise the evaluator resolves
     * actors and ACLs through this database.
     */
    ApplyACLEvaluator select(final ApplyACLInfo applyacl) {
        ApplyACLEvaluator acl = null;
        if (applyacl != null) {

            if (getLog().isDebugEnabled()) {
                getLog().debug("using ApplyACLInfo: " + applyacl);
            }

            // A set, so an id selected by several files is kept once.
            final Set<String> selectedAcls = new HashSet<>();
            for (final File xconf : getXconfFiles()) {
                final ACLDocument aclDocument = getACLDocument(xconf);
                if (aclDocument != null) {
                    selectedAcls.addAll(aclDocument.select(applyacl));
                }
            }
            if (!selectedAcls.isEmpty()) {
                acl = new ApplyACLEvaluator(this, this, applyacl, selectedAcls);
            }
        }
        return acl;
    }

    @Override
    public ACL getACL(final String id) {
        for (final File xconf : getXconfFiles()) {
            final ACL acl = getAclFromXconf(id, xconf);
            if (acl != null) {
                return acl;
            }
        }
        return null;
    }

    /**
     * Rebuilds the list when more than the discovery interval has passed. compareAndSet lets only
     * the thread that advances lastLoadTime rebuild; others that read the same old value return
     * the existing list. Example: with 10000 ms and lastLoadTime 5000, a call at 15001 rebuilds
     * and one at 15000 does not.
     */
    List<File> getXconfFiles() {
        final long now = System.currentTimeMillis();
        final long lastLoadTimeMS = lastLoadTime.get();
        if (((now - lastLoadTimeMS) > getPluginsDiscoveryInterval()) && lastLoadTime.compareAndSet(lastLoadTimeMS, now)) {
            xconfFiles = buildXConfFileList();
        }
        return xconfFiles;
    }

    /**
     * Search order: the file in a fixed subdirectory of the conf root, then the installation's
     * conf file, then for each plug-in name the file under the conf root's plugins directory, then
     * the one in the plug-in's own conf directory. Files are listed whether or not they exist;
     * getACLDocument skips missing ones.
     */
    private List<File> buildXConfFileList() {
        final Path pluginsRoot = Paths.get(getEfRoot() + File.separator + "plugins");
        final Path pluginsConfRoot = Paths.get(getEfConfRoot() + File.separator + "plugins");

        final List<File> xconfFiles = new ArrayList<>();
        xconfFiles.add(new File(getEfConfRoot() + File.separator + "raldanor" + File.separator + XCONF));
        xconfFiles.add(new File(getEfRoot() + File.separator + CONF + File.separator + XCONF));

        // Plug-in names come only from the installation plugins directory; the same names are
        // resolved under both roots.
        final List<Path> pluginNames = getPlugins(pluginsRoot);
        xconfFiles.addAll(getXconf(pluginsConfRoot, pluginNames, XCONF));
        xconfFiles.addAll(getXconf(pluginsRoot, pluginNames, CONF + File.separator + XCONF));

        return xconfFiles;
    }

    String getEfConfRoot() {
        return Utils.getEfConfRoot();
    }

    String getEfRoot() {
        return Utils.getEfRoot();
    }

    /**
     * Collects entry names, not full paths, sorted by name; entries aren't filtered, so plain
     * files count too. If the directory can't be opened or read, the IOException is swallowed and
     * whatever was collected, possibly nothing, is returned.
     */
    private List<Path> getPlugins(final Path prefix) {
        final List<Path> plugins = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(prefix)) {
            for (final Path entry : stream) {
                plugins.add(entry.getFileName());
            }
        } catch (final IOException e) {
        }
        plugins.sort(Comparator.comparing(Path::getFileName));
        return plugins;
    }

    /**
     * Maps each plug-in name to prefix/name/suffix; the resulting files need not exist.
     */
    private List<File> getXconf(final Path prefix, final List<Path> plugins, final String suffix) {
        final List<File> xconfFiles = new ArrayList<>();
        for (final Path entry : plugins) {
            final Path xconf = prefix.resolve(entry).resolve(suffix);
            xconfFiles.add(xconf.toFile());
        }
        return xconfFiles;
    }

    /**
     * Builds a status element from the currently cached documents and recorded faults; files never
     * looked up appear in neither. Any faults are also logged at error level on each call.
     */
    Element asXML() {
        final Document document = getParser().newDocument();
        final Element aclStatus = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-status");
        document.appendChild(aclStatus);

        for (final ACLDocument aclDocument : aclDocuments.values()) {
            aclDocument.appendXmlTo(aclStatus);
        }

        for (final FaultyConfiguration faultyConfiguration : faultyConfigurations.values()) {
            faultyConfiguration.appendXmlTo(aclStatus);
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("ACL Documents: " + aclDocuments);
        }

        if (!faultyConfigurations.isEmpty()) {
            getLog().error("Faulty ACL Documents: " + faultyConfigurations);
        }

        return aclStatus;
    }

    DocParser getParser() {
        return Utils.locate(DocParser.class);
    }

    /**
     * One failed load: the file path and the exception message, rendered as an error entry by
     * appendXmlTo.
     */
    private static final class FaultyConfiguration {
        private final String location;

        private final String message;

        private FaultyConfiguration(final String location, final String message) {
            this.location = location;
            this.message = message;
        }

        /**
         * Appends an error element with type and location attributes, holding a fixed title child
         * and a message child with the exception text.
         */
        void appendXmlTo(final Element aclStatus) {
            final Document document = aclStatus.getOwnerDocument();
            Element aclError = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error");
            aclError.setAttribute("type", "acl");
            aclError.setAttribute("location", location);
            aclStatus.appendChild(aclError);

            Element child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:title");
            child.appendChild(document.createTextNode("ACL Database Configuration Error"));
            aclError.appendChild(child);
            child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
            child.appendChild(document.createTextNode(message));
            aclError.appendChild(child);
        }

        @Override
        public String toString() {
            return location;
        }
    }

    /**
     * Looked up on each call, keyed by the runtime class.
     */
    final Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
