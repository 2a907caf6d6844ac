package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.CompositeSource;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

/**
 * <p>
 * The StylesheetCache provides access to Transformer and TransformerHandler instances. The created
 * Transformers are generally not cached as they carry state and should represent only one
 * transformation unit. The Templates for these instances are cached: a Template Object is
 * registered for every Source that is requested and then cached.
 *
 * </p>
 * <p>
 * Essentially, it is a cache of Templates. Provides a clean access from possible multiple XSLT
 * engines and manages the caching mechanism.
 * </p>
 */
public final class DefaultStylesheetCache implements StylesheetCache {

    /**
     * This is an internal class used for monitoring stylesheets.
     */
    private final static class Stylesheet {

        private final CompositeSource sources = new CompositeSource();
        private Templates templates;

        private Stylesheet(final com.raldanor.common.utils.sources.Source source) {
            addDependsOn(source);
        }

        private void addDependsOn(final com.raldanor.common.utils.sources.Source source) {
            sources.add(source);
        }

        private void setTemplates(final Templates templates) {
            this.templates = templates;
        }

        public boolean hasChanged() {
            return sources.wasModified();
        }

        @Override
        public String toString() {
            return "Stylesheet[" + sources + "]";
        }

    }

    /**
     * Records each stylesheet imported or included through the factory's URI resolver as a
     * dependency of the sheet being compiled. Editing an included file then invalidates the cached
     * Templates.
     */
    private class ResolverWrapper implements URIResolver {

        private final URIResolver resolver;

        public ResolverWrapper(final URIResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Source resolve(final String href, final String base) throws TransformerException {
            final Source source = resolver.resolve(href, base);
            // A source without a system ID cannot be watched for changes, so it is not recorded.
            if (source != null && source.getSystemId() != null) {
                addDependencyToCurrentSheet(source.getSystemId());
            }
            return source;
        }

    }

    private final DefaultErrorLogger errorLogger = new DefaultErrorLogger();

    private final SAXTransformerFactory transformerFactory;
    private final SourceFactory sourceFactory;

    /**
     * Cache of stylesheets, keyed on systemID
     */
    private final Map<String, Stylesheet> stylesheets = new ConcurrentHashMap<>();
    /**
     * The stylesheet currently being built by this thread
     */
    private final ThreadLocal<Stylesheet> currentSheet = new ThreadLocal<>();

    /**
     * used for synchronization of styles
     */
    private final ConcurrentHashMap<String, Object> lockMap = new ConcurrentHashMap<>();

    DefaultStylesheetCache(final SAXTransformerFactory transformerFactory, final SourceFactory sourceFactory,
            final URIResolver uriResolver) {

        this.transformerFactory = transformerFactory;
        // Replaces any resolver the factory had. Dependencies are recorded only while this cache
        // compiles a sheet on the calling thread.
        this.transformerFactory.setURIResolver(new ResolverWrapper(uriResolver));
        this.sourceFactory = sourceFactory;
    }

    /**
     * Utilities: the logger.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.common.utils.xml.StylesheetCache#getTransformer(javax
     * .xml.transform.Source)
     */
    @Override
    public Transformer getTransformer(final Source source) throws TransformerException {

        final Transformer transformer;
        if (source == null) {
            // A null source yields an identity transformer, which is never cached.
            transformer = transformerFactory.newTransformer();
        } else {
            final Stylesheet sheet = loadStylesheet(source);
            try {
                // A new Transformer on every call, because Transformers carry state. Only the
                // Templates are shared.
                transformer = sheet.templates.newTransformer();
            } catch (TransformerConfigurationException tce) {
                throw new TransformerException(tce.getMessage(), tce);
            }
        }
        // Errors and fatal errors then reach the shared logger, which logs and rethrows them.
        transformer.setErrorListener(errorLogger);

        return transformer;

    }

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.common.utils.xml.StylesheetCache#getTransformerHandler
     * (javax.xml.transform.Source)
     */
    @Override
    public TransformerHandler getTransformerHandler(final Source source) throws TransformerException {

        final TransformerHandler handler;
        if (source == null) {
            handler = transformerFactory.newTransformerHandler();
        } else {
            final Stylesheet sheet = loadStylesheet(source);
            try {
                handler = transformerFactory.newTransformerHandler(sheet.templates);
            } catch (TransformerConfigurationException tce) {
                throw new TransformerException(tce.getMessage(), tce);
            }
        }
        handler.getTransformer().setErrorListener(errorLogger);

        return handler;
    }

    /**
     * Load the {@link Stylesheet} registered with the systemID of the specified source.
     *
     * @param source the Source whose systemID is used to register the corresponding {@link Stylesheet}.
     * @return the {@link Stylesheet} corresponding to the given Source.
     * @throws TransformerException if an error occurs
     */
    private Stylesheet loadStylesheet(final Source source) throws TransformerException {

        final String systemID = source.getSystemId();
        // The systemID is both the cache key and the thing watched for changes, so a blank one is
        // rejected.
        if (systemID == null || systemID.trim().isEmpty()) {
            throw new TransformerException("Cannot load stylesheet: Source has null or empty SystemID");
        }

        // One lock per systemID: different sheets compile in parallel, and concurrent requests for
        // the same sheet compile it only once.
        synchronized (getStylesheetLock(systemID)) {

            getLog().debug("checking SystemID: " + systemID);
            Stylesheet sheet = stylesheets.get(systemID);
            if (sheet == null || sheet.hasChanged()) {
                getLog().debug("Stylesheet wasn't valid for SystemID: " + systemID);
                try {
                    // The Templates are compiled from the caller's Source, while change tracking
                    // uses a source created from its systemID.
                    sheet = new Stylesheet(sourceFactory.create(systemID));
                    // Set around newTemplates so resolver callbacks on this thread attach imports
                    // to this sheet. It is cleared in finally so later compiles on this thread do
                    // not inherit it.
                    currentSheet.set(sheet);
                    try {
                        sheet.setTemplates(transformerFactory.newTemplates(source));
                    } finally {
                        currentSheet.remove();
                    }
                    getLog().debug("registered Stylesheet: " + sheet);
                    stylesheets.put(systemID, sheet);
                } catch (Exception e) {
                    // A failed compile also drops any earlier entry, so the next request compiles
                    // again rather than reusing old templates.
                    stylesheets.remove(systemID); // do not cache null templates
                    throw new TransformerException("Creating Templates Object\nError message: " + e.getMessage(), e);
                }
            } else {
                getLog().debug("cache hit for SystemID: " + systemID);
            }
            return sheet;
        }
    }

    /**
     * Return a lock that can be used for synchronizing stylesheet loading.
     */
    private Object getStylesheetLock(final String systemID) {
        // Lock objects are never removed from lockMap, so the same systemID always maps to the
        // same lock.
        return lockMap.computeIfAbsent(systemID, k -> new Object());
    }

    /**
     * Blank IDs, calls outside loadStylesheet and a null source from the factory are all ignored.
     */
    private void addDependencyToCurrentSheet(final String systemID) throws TransformerException {
        if (systemID != null && !systemID.trim().isEmpty()) {
            final Stylesheet sheet = currentSheet.get();
            if (sheet != null) {
                try {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(String.format("sheet: %s depends on SystemID: %s", sheet, systemID));
                    }
                    final com.raldanor.common.utils.sources.Source src = sourceFactory.create(systemID);
                    if (src != null) {
                        sheet.addDependsOn(src);
                    }
                } catch (SourceCreateException sce) {
                    throw new TransformerException("Error loading dependency: " + systemID, sce);
                }
            }
        }
    }
}
