package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.CompositeSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * Implementation of an XML document cache.
 */
public class DefaultDocumentCache implements DocumentCache {

    /**
     * Wraps the parser's own resolver so that every entity it resolves is recorded as a dependency
     * of the document being built. Editing an included file then makes the cached entry stale.
     */
    private class ResolverWrapper implements EntityResolver2 {

        private final EntityResolver2 resolver;

        public ResolverWrapper(final EntityResolver2 resolver) {
            this.resolver = resolver;
        }

        @Override
        public InputSource getExternalSubset(final String name, final String baseURI)
                throws SAXException, IOException {
            return resolver.getExternalSubset(name, baseURI);
        }

        @Override
        public InputSource resolveEntity(final String name, final String publicId,
                final String baseURI, final String systemId)
                        throws SAXException, IOException {
            final InputSource source = resolver.resolveEntity(name, publicId, baseURI, systemId);
            // A null source leaves resolution to the parser itself, so no dependency is recorded
            // for that entity.
            if (source != null) {
                addDependencyToCurrentDoc(source.getSystemId());
            }
            return source;
        }

        @Override
        public InputSource resolveEntity(final String publicId, final String systemId)
                throws SAXException, IOException {
            final InputSource source = resolver.resolveEntity(publicId, systemId);
            if (source != null) {
                addDependencyToCurrentDoc(source.getSystemId());
            }
            return source;
        }
    }

    private final DocParser parser;
    private final SourceFactory sourceFactory;
    private final Map<String, DocumentEntry> documents;
    /**
     * Per thread, so the resolver callback, which gets no reference to the entry, can find the
     * entry being parsed on this thread.
     */
    private final ThreadLocal<DocumentEntry> currentDoc;

    @Inject
    public DefaultDocumentCache(final DocParser parser, final SourceFactory factory) {

        this.parser = parser;
        this.sourceFactory = factory;

        documents = new HashMap<>();
        currentDoc = new ThreadLocal<>();

        /*
         * Overwrite the parse default entity manager with an implementation able to add a
         * dependency from each document that is parsed to the current document being built.
         */
        final EntityResolver2 origResolver = parser.getEntityResolver();
        // Without an original resolver no wrapper is installed, and included entities are not
        // tracked as dependencies.
        if (origResolver != null) {
            parser.setEntityResolver(new ResolverWrapper(origResolver));
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.common.utils.xml.DocumentCache#getDocumentClone(java. lang.String)
     */
    @Override
    public synchronized Document getDocumentClone(final String systemID) throws DocumentCreateException {
        // Deep clone, so callers may edit the result without touching the cached DOM that
        // getDocument hands out.
        return (Document) getDocument(systemID).cloneNode(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.common.utils.xml.DocumentCache#getDocument(java.lang.String)
     */
    @Override
    public synchronized Document getDocument(final String systemID) throws DocumentCreateException {

        // The systemID is the cache key, so a void one is rejected before any lookup.
        if (Utils.isVoid(systemID)) {
            getLog().warn("void systemID");
            throw new DocumentCreateException("No systemID specified");
        }

        /*
         * Lookup in the cache and verify if the document is up to date
         */
        DocumentEntry de = documents.get(systemID);
        // An entry is reloaded when any of its sources reports a modification: the main file or
        // any entity it resolved. It is removed first, so a failed reload leaves no outdated entry
        // behind.
        if (de == null || de.hasChanged()) {
            documents.remove(systemID);
            de = loadDocument(systemID);
        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug("cache hit for ID (" + systemID + ")");
            }
        }

        return de.getDocument();
    }

    /**
     * try to load and create the document from the specified systemID.
     *
     * @param systemID the source identifier
     * @return the {@link DocumentEntry} if the document has been loaded with success
     * @throws DocumentCreateException if the document cannot be loaded from the specified source
     */
    private DocumentEntry loadDocument(final String systemID) throws DocumentCreateException {

        final Source source = getSource(systemID);
        final InputStream inputStream = getInputStream(source);

        try {
            final InputSource input = new InputSource(inputStream);
            input.setSystemId(systemID);

            final DocumentEntry de = new DocumentEntry(source);

            // Set before parsing so the wrapped resolver can attach dependencies to this entry. It
            // is cleared in finally so a later parse on this thread never inherits it.
            currentDoc.set(de);
            try {
                de.setDocument(parser.parse(input));
            } finally {
                currentDoc.remove();
            }

            getLog().debug("(re)created DOM for ID (" + systemID + ")");
            // Cached only after a successful parse; any parse error throws before this point.
            documents.put(systemID, de);

            return de;
        } catch (IOException | SAXException ioe) {
            throw new DocumentCreateException("Error parsing Source (" + source + ")", ioe);
        } finally {
            // Closed on success and on failure. Close errors are only logged, so they never
            // replace the returned entry or the parse exception.
            try {
                inputStream.close();
            } catch (IOException ioe) {
                getLog().warn("closing document stream", ioe);
            }
        }
    }

    private Source getSource(final String systemID) throws DocumentCreateException {
        Source source;
        try {
            source = sourceFactory.create(systemID);
        } catch (SourceCreateException sce) {
            throw new DocumentCreateException("Unable to load Document from '" + systemID + "'", sce);
        }
        return source;
    }

    private InputStream getInputStream(final Source source) throws DocumentCreateException {
        InputStream inputStream;
        try {
            inputStream = source.getInputStream();
        } catch (IOException ioe) {
            throw new DocumentCreateException("Error opening Source (" + source + ")", ioe);
        }
        return inputStream;
    }

    /**
     * Outside loadDocument there is no current entry and the call does nothing. A source that
     * cannot be created becomes a SAXException, which aborts the parse.
     */
    private void addDependencyToCurrentDoc(final String systemID) throws SAXException {
        final DocumentEntry entry = currentDoc.get();
        if (entry != null) {
            final Source src;
            try {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("document (" + entry + ") depends on SystemID (" + systemID + ")");
                }
                src = sourceFactory.create(systemID);
                entry.addDependsOn(src);
            } catch (SourceCreateException sce) {
                throw new SAXException("Error loading dependency (" + systemID + ")", sce);
            }
        }
    }

    /**
     * Utilities: the logger.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * A parsed document together with a composite of its own source and every entity it pulled in.
     * hasChanged is true when any of them was modified.
     */
    private static class DocumentEntry {

        private Document itsDocument;
        private final CompositeSource itsSources = new CompositeSource();

        /**
         * Create a new DocumentEntry.
         *
         * @param source the Source of the underlying XML
         */
        public DocumentEntry(final Source source) {
            // The document's own source is always one of its dependencies.
            addDependsOn(source);
        }

        @Override
        public String toString() {
            // Format: "Document(id)"
            final StringBuilder out = new StringBuilder();
            out.append("Document(")//
                    .append(itsSources)//
                    .append(')');

            return out.toString();
        }

        /**
         * Add this Source to the dependent list for this DocumentEntry.
         *
         * @param source the Source of the underlying thingy
         */
        public void addDependsOn(final Source source) {
            itsSources.add(source);
        }

        /**
         * Associate a Document to this DocumentEntry.
         *
         * @param document the Document of the underlying XML
         */
        public void setDocument(final Document document) {
            itsDocument = document;
        }

        /**
         * Get the associated Document.
         *
         * @return the document for this DocumentEntry, or <code>null</code>
         */
        public Document getDocument() {
            return itsDocument;
        }

        /**
         * Determine whether this DocumentEntry has changed since it was last read.
         *
         * @return <code>true</code> if it has changed, <code>false</code> if not
         */
        public boolean hasChanged() {
            return itsSources.wasModified();
        }
    }
}
