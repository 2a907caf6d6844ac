package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.DocumentCreateException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class stores information about EF services and agents.
 * 
 */
public abstract class ServiceDefinitionStore {
    private final DocumentCache documentCache;
    private final ServiceParserFactory serviceParseFactory;

    /**
     * Agents are keyed by name and services by URI. agentServiceUriMap is kept in step with
     * services through add and remove.
     */
    private final Map<String, AgentInfo> agents = new HashMap<String, AgentInfo>();
    private final Map<String, ServiceInfo> services = new HashMap<String, ServiceInfo>();
    private final Map<String, Set<String>> agentServiceUriMap = new HashMap<String, Set<String>>(); // agentId ->
                                                                                                    // service URIs

    private final Map<String, SdfDependency> xmlDependencies = new HashMap<String, SdfDependency>();
    /**
     * This holds the dependency of the SDF being parsed on the current thread, so that
     * addDependsOn calls made by the parser can reach it.
     */
    private final ThreadLocal<SdfDependency> sdfDependencyPerThread = new ThreadLocal<SdfDependency>();

    protected ServiceDefinitionStore(DocumentCache documentCache,
            ServiceParserFactory factory) {
        this.documentCache = documentCache;
        serviceParseFactory = factory;
    }

    /**
     * Create log everytime it is requested. It would have been cached by the
     * underlying factory
     * 
     * @return a consistent log
     */
    protected final Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * Clear agents and services definition stored in this object
     */
    public synchronized void clear() {
        agents.clear();
        services.clear();
        agentServiceUriMap.clear();
        xmlDependencies.clear();
        // This only removes the calling thread's value. Other threads keep theirs.
        sdfDependencyPerThread.remove();
    }

    /**
     * Add an agent definition to this store.
     * 
     * @param agentInfo
     *            the agent to be stored
     */
    public synchronized void add(AgentInfo agentInfo) {
        if (agentInfo != null) {
            // A later agent with the same name replaces the earlier one. Null is ignored.
            agents.put(agentInfo.getName(), agentInfo);
        }
    }

    /**
     * Add a service definition to this store.
     * 
     * @param service
     *            the service info to be stored
     */
    public synchronized void add(ServiceInfo service) {
        if (service != null) {
            // When the existing service's file still exists, the first definition wins and the new
            // one is only logged. When that file is gone, every agent and service loaded from it
            // is cleared before the new one is stored.
            if (services.containsKey(service.getURI())) {
                final ServiceInfo existing = services.get(service.getURI());
                final File file = new File(existing.getFile());

                if (file.exists()) {
                    getLog().error(
                            "Duplicate service id (" + service.getURI()
                                    + ") loaded from file ("
                                    + existing.getFile()
                                    + ") now coming from file ("
                                    + service.getFile() + ")");
                } else {
                    // in case the sdf has been moved/renamed we remove
                    // old references
                    clear(existing.getFile());
                    services.put(service.getURI(), service);
                    add(service.getAgentId(), service.getURI());
                }
            } else {
                services.put(service.getURI(), service);
                add(service.getAgentId(), service.getURI());
            }
        }
    }

    /**
     * Callers already hold the lock. The reentrant lock makes the nested synchronized call
     * harmless.
     */
    private synchronized void add(String agentId, String URI) {
        if (!agentServiceUriMap.containsKey(agentId)) {
            agentServiceUriMap.put(agentId, new HashSet<String>());
        }
        agentServiceUriMap.get(agentId).add(URI);
    }

    private synchronized void remove(String agentId, String URI) {
        if (agentServiceUriMap.containsKey(agentId)) {
            agentServiceUriMap.get(agentId).remove(URI);
            // Empty sets are dropped, so a lookup for an agent without services gives null.
            if (agentServiceUriMap.get(agentId).isEmpty()) {
                agentServiceUriMap.remove(agentId);
            }
        }
    }

    /**
     * Answer information about a specific agent, which has been already loaded.
     * 
     * @param name
     *            the agent name
     * @return an AgentInfo object which describes the named agent
     */
    public synchronized AgentInfo getAgentInfo(String name) {
        AgentInfo agentInfo = agents.get(name);
        if (agentInfo != null) {
            // parse document if one of the SDF involved changed
            if (wasUpdated(agentInfo.getFile())) {
                getLog().debug("(" + name + ") had a modified dependency");
                // The lookup is repeated after the reparse and may now give null if the agent left
                // the SDF.
                agentInfo = agents.get(name);
            } else {
                getLog().debug("(" + name + ") was found in cache");
            }
        }
        return agentInfo;
    }

    /**
     * Detects if one of sdf involved has been updated.
     * 
     * @param filename
     *            SDF file name
     * @return true if any sdf has been updated
     */
    private boolean wasUpdated(String filename) {
        final boolean changed = sdfOrDependencyWasModified(filename);
        if (changed) {
            // force parsing of all file
            xmlDependencies.remove(filename);
            ensureSDF(filename);
        }
        return changed;
    }

    /**
     * Detect if the sdf or one of its dependency is modified.
     * 
     * @param filename
     *            the sdf filename
     * @return true if the sdf has been modified
     */
    private boolean sdfOrDependencyWasModified(String filename) {
        final SdfDependency dependency = xmlDependencies.get(filename);

        // let's try to detect if we have to reload the SDF
        getLog().debug("SDF (" + filename + ") has dependency (" + dependency
                + ")");

        try {
            final Document doc = documentCache.getDocument(filename);

            // When no dependency is recorded, or the document cannot be read, this answers false
            // and the cached info is kept.
            return // we force a parsing only when we changed something
            (dependency != null)
                    && (dependency.hasChanged(doc));
        } catch (DocumentCreateException e) {
            return false;
        }
    }

    /**
     * Answer information about a service, which has been already loaded.
     * 
     * @param service
     *            URI to match, for example "//agentId/service"
     * @return ServiceInfo if available, null otherwise.
     */
    public synchronized ServiceInfo getService(final String service) {
        return getService(null, service);
    }

    /**
     * Answer a service information, loading the SDF if necessary.
     * 
     * @param sdf
     *            to be read and loaded
     * @param service
     *            URI to match, for example "//agentId/service"
     * 
     * @return ServiceInfo if available, null otherwise.
     */
    public synchronized ServiceInfo getService(final String sdf,
            final String service) {
        if (!Utils.isVoid(sdf)) {
            try {
                // When the given SDF fails to parse, null is returned even if the service is
                // already cached.
                parseSDF(Utils.expand(sdf));
            } catch (SdfParsingException spe) {
                getLog().error("Error parsing sdf (" + sdf + ").", spe);
                return null;
            }
        }

        ServiceInfo srv = services.get(service);
        if (srv != null) {
            // parse document if one of the SDF involved changed
            if (wasUpdated(srv.getFile())) {
                getLog().debug("(" + service + ") had a modified dependency.");
                srv = services.get(service);
            } else {
                getLog().debug("Service (" + service + ") was found in cache.");
            }
        } else {
            if (!Utils.isVoid(sdf)) {
                getLog().error(
                        "Service (" + service + ") was not found in sdf (" + sdf
                                + ").");
            } else {
                getLog().info("Service (" + service + ") was not found.");
            }
        }
        return srv;
    }

    /**
     * Answer the services of the agent defined in an SDF, loading the SDF if
     * necessary. The id of the agent is read from the root element of the SDF
     * document.
     * 
     * @param sdf
     *            to be read and loaded; when null or empty string this method
     *            answers an empty list
     * @return A list of services belonging to the agent
     */
    public synchronized List<ServiceInfo> getServices(final String sdf) {
        final List<ServiceInfo> servicesList = new ArrayList<ServiceInfo>();

        if (!Utils.isVoid(sdf)) {
            final String expandedSdf = Utils.expand(sdf);
            try {
                parseSDF(expandedSdf);

                // This answers all services of the SDF's agent id, including those from other
                // files, in HashSet order.
                final Set<String> uris = agentServiceUriMap
                        .get(getAgentId(expandedSdf));
                if (uris != null) {
                    for (String uri : uris) {
                        servicesList.add(services.get(uri));
                    }
                }
            } catch (SdfParsingException spe) {
                getLog().error(
                        String.format("Error parsing sdf (%s)", expandedSdf),
                        spe);
            }
        }

        return servicesList;
    }

    /**
     * Allows to get the id of the agent defined in the SDF document.
     */
    @SuppressWarnings("nls")
    private String getAgentId(String file) throws SdfParsingException {
        String agent = "";

        try {
            final Element node = documentCache.getDocument(file)
                    .getDocumentElement();
            if (node != null) {
                agent = node.getAttribute("id");
            } else {
                // This shouldn't happen because the SDF parser has already
                // validated the structure.
                throw new SdfParsingException(String.format(
                        "The EF Portal SDF (%s) must always have 'ef:agent' "
                                + "as root element", file));
            }
        } catch (DocumentCreateException dce) {
            throw new SdfParsingException("Failed to parse SDF (" + file + ")",
                    dce);
        }

        return agent;
    }

    /**
     * Add information contained in sdf file
     * 
     * @param filename
     *            to be parsed
     * @throws SdfParsingException
     *             when the work cannot be done
     */
    public synchronized void parseSDF(final String filename)
            throws SdfParsingException {
        if (Utils.isVoid(filename)) {
            throw new IllegalArgumentException("Void SDF filename");
        }

        getLog().debug("BEGIN: SDF (" + filename + ")");

        try {
            Document doc;

            try {
                doc = documentCache.getDocument(filename);
            } catch (DocumentCreateException dce) {
                throw new SdfParsingException("Failed to parse SDF ("
                        + filename + ")", dce);
            }

            SdfDependency dep = xmlDependencies.get(filename);

            // Detect if we have to reload the SDF file
            if ((dep == null) || dep.hasChanged(doc)) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("(re)parsing SDF (" + filename + ")");
                }

                // register parsed file for future refresh
                dep = new SdfDependency(doc, filename);
                // The previous value is saved and restored in finally, so a nested parseSDF on
                // this thread leaves the outer dependency in place.
                final SdfDependency old = sdfDependencyPerThread.get();
                sdfDependencyPerThread.set(dep);

                try {
                    final ServiceParser sp = serviceParseFactory.create(this);

                    // Clearing first makes definitions removed from the file disappear; the parser
                    // adds back the ones still present.
                    clear(filename);
                    sp.parse(new File(filename), doc);
                    // The dependency is recorded only after a successful parse, so after a failure
                    // the next call parses again.
                    xmlDependencies.put(filename, dep);

                    if (getLog().isDebugEnabled()) {
                        getLog().debug("registered SDF (" + filename + ")");
                    }
                } catch (RuntimeException re) {
                    // remove anything loaded into this sdf and rethrow unchanged
                    clear(filename);
                    throw re;
                } catch (Exception e) {
                    // remove anything loaded into this sdf
                    clear(filename);
                    throw new SdfParsingException("Failed to parse SDF ("
                            + filename + ")", e);
                } finally {
                    // reset without clearing anything
                    sdfDependencyPerThread.set(old);
                }
            } else {
                getLog().debug("SDF (" + filename + ") was in cache");
            }
        } finally {
            getLog().debug("END: SDF (" + filename + ")");
        }
    }

    /**
     * Parse the SDF file, logging a warning instead of throwing when parsing
     * fails ({@link #parseSDF(String)} reloads the file only if it or one of
     * its dependencies changed).
     * 
     * @param filename
     *            the SDF file to be parsed
     */
    public void ensureSDF(final String filename) {
        // This method is not synchronized itself; parseSDF takes the lock.
        try {
            parseSDF(filename);
        } catch (SdfParsingException spe) {
            getLog().warn("Failed to parse SDF (" + filename + ")", spe);
        }
    }

    /**
     * Add a sdf dependency to current sdf that is being parsed on current
     * thread.
     * 
     * @param filename
     *            the new dependency
     */
    public synchronized void addDependsOn(String filename) {
        SdfDependency dep = sdfDependencyPerThread.get();

        // Outside a parseSDF on this thread, this does nothing.
        if (dep != null) {
            dep.dependsOn(filename);
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "added dependency on SDF (" + filename + ") for (" + dep
                                + ")");
            }
        }
    }

    /**
     * Remove the dependency and whatever was loaded from the sdf being parsed
     * on the current thread, when a parsing error occurred.
     */
    public synchronized void clearOnError() {
        // Outside a parseSDF on this thread, this does nothing.
        SdfDependency dep = sdfDependencyPerThread.get();

        if (dep != null) {
            xmlDependencies.remove(dep.getFilename());
            clear(dep.getFilename());
            if (getLog().isWarnEnabled()) {
                getLog().warn(
                        "removed SDF (" + dep.getFilename()
                                + ") due to parsing errors");
            }
        }
    }

    /**
     * Files are matched by exact string equality, so the same file under another path spelling is
     * not cleared. Callers must hold the lock.
     */
    private void clear(String filename) {
        Iterator<AgentInfo> agentIterator = agents.values().iterator();
        while (agentIterator.hasNext()) {
            AgentInfo ai = agentIterator.next();
            if (ai.getFile().equals(filename)) {
                agentIterator.remove();
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "cleared agent information for SDF (" + filename + ")");
        }

        Iterator<ServiceInfo> serviceIterator = services.values().iterator();
        while (serviceIterator.hasNext()) {
            ServiceInfo si = serviceIterator.next();
            if (si.getFile().equals(filename)) {
                serviceIterator.remove();
                // This keeps agentServiceUriMap in step with services.
                remove(si.getAgentId(), si.getURI());
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "cleared service information for SDF (" + filename + ")");
        }
    }
}
