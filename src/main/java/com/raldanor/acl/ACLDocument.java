/*
 * Holds the actors, ACLs, selectors and actor loaders parsed from one authorization file, and
 * reloads them when the source changes. Construction reads the file twice: once into a DOM that
 * backs the xpath selector, then through a Digester whose rule sets call back into the add
 * methods, with this document at the bottom of the stack. All parsed data lives in one ACLState
 * object. A reload builds a whole new ACLDocument and swaps in its state, so readers see either
 * the old or the new maps, never a mix. The getters and select check for modification before
 * reading.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ExtendedBaseRules;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class ACLDocument {
    private final Source source;

    private final String location;

    /**
     * Replaced as a unit on reload; volatile so other threads see the new state after the swap.
     */
    private volatile ACLState state = new ACLState();

    private static final class ACLState {
        private final Map<String, ACL> acls = new HashMap<>();

        /**
         * Concurrent, unlike the other maps, since removeActor can delete entries while lookups
         * read them.
         */
        private final Map<String, ACLActor> actors = new ConcurrentHashMap<>();

        private final Map<String, ACLSelector> selectors = new HashMap();

        private final Map<URI, ACLActorLoader> actorLoaders = new HashMap();
    }

    private final Object reloadLock = new Object();

    /**
     * Set when the source reports a change; cleared after each reload attempt, whether it succeeds
     * or not.
     */
    private volatile boolean needsReload = false;

    ACLDocument(final File xconf) throws SourceCreateException, SAXException, IOException {
        this(xconf, Utils.locate(SourceFactory.class), Utils.locate(DocParser.class));
    }

    /**
     * Creates the source for the absolute path and parses it at once; any creation, IO or XML
     * error propagates and no document is built.
     */
    ACLDocument(final File xconf, final SourceFactory sourceFactory, final DocParser parser) throws SourceCreateException, SAXException, IOException {
        this.location = xconf.getAbsolutePath();
        this.source = sourceFactory.create(this.location);

        init(parser);
    }

    /**
     * The DOM parse comes first so the xpath selector has a document; populateDatabase then opens
     * a second stream for the Digester pass.
     */
    private void init(final DocParser parser) throws IOException, SAXException {
        try (InputStream inputStream = this.source.getInputStream()) {
            addSelectors(parser.parse(new InputSource(inputStream)), this.state.selectors);
            populateDatabase();
        }
    }

    private void populateDatabase() throws IOException, SAXException {
        try (InputStream inputStream = this.source.getInputStream()) {
            createDigester().parse(inputStream);
        }
    }

    private Digester createDigester() {
        Digester digester = new Digester();
        digester.setRules(new ExtendedBaseRules());
        digester.setNamespaceAware(true);
        digester.setRuleNamespaceURI("http://www.raldanor.com/2000/RaldaNor");
        digester.setClassLoader(getClass().getClassLoader());
        digester.push(this);
        addRuleSets(digester);
        return digester;
    }

    private void addRuleSets(final Digester digester) {
        digester.addRuleSet(new ActorRuleSet(digester.getRuleNamespaceURI()));
        digester.addRuleSet(new ACLRuleSet(digester.getRuleNamespaceURI()));
    }

    private void addSelectors(final Document document, final Map<String, ACLSelector> selectors) {
        // "simple" is always registered. "xpath" is registered only if building it over the DOM
        // succeeds; otherwise a warning is logged and that type later falls back to the empty
        // selector.
        selectors.put("simple", new SimpleACLSelector());

        try {
            selectors.put("xpath", new XPathSelector(document));
        } catch (Exception t) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Probably not using Xalan", t);
            }

        }
    }

    /**
     * Reloads under reloadLock with a second needsReload check, so concurrent callers trigger a
     * single reload. On failure the old state stays. needsReload is cleared in finally, so a
     * failed reload is not retried until wasModified reports a change again.
     */
    void checkModification() {

        if (this.source.wasModified()) {
            this.needsReload = true;
        }
        if (this.needsReload) {
            synchronized (this.reloadLock) {
                if (this.needsReload) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Starting reload of authorization DB...");
                    }
                    try {
                        // Uses the one-argument constructor, so the source factory and parser are
                        // located again rather than reusing those passed at first construction.
                        final ACLDocument tempDoc = new ACLDocument(new File(this.location));
                        this.state = tempDoc.state;
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("Successfully reloaded authorization DB.");
                        }

                    } catch (final Exception e) {
                        if (getLog().isWarnEnabled()) {
                            getLog().warn("Unable to reload XML database, keeping last known good state", e);
                        }
                    } finally {
                        this.needsReload = false;
                    }
                }
            }
        }
    }

    String getPath() {
        return this.location;
    }

    /**
     * A void id returns null without a modification check; otherwise reloads if needed, then looks
     * up the id.
     */
    ACLActor getActor(final String id) {
        ACLActor actor = null;

        if (!Utils.isVoid(id)) {

            checkModification();

            actor = this.state.actors.get(id);
        }
        return actor;
    }

    /**
     * Reloads if needed, then looks up by exact URI; null when no loader is registered for it.
     */
    ACLActorLoader getActorLoader(final URI uri) {

        checkModification();

        return this.state.actorLoaders.get(uri);
    }

    ACL getACL(final String id) {
        ACL acl = null;

        if (!Utils.isVoid(id)) {

            checkModification();

            acl = this.state.acls.get(id);
        }
        return acl;
    }

    /**
     * Called during parsing; a later actor with the same id replaces the earlier one.
     */
    void add(final ACLActor actor) {
        if (actor != null) {

            this.state.actors.put(actor.id(), actor);

            if (getLog().isDebugEnabled()) {
                getLog().debug("new actor (" + actor + ")");
            }
        }
    }

    void add(final ACLActorLoader actorLoader) {
        if (actorLoader != null) {

            // A later loader with the same URI replaces the earlier one.
            this.state.actorLoaders.put(actorLoader.getUri(), actorLoader);

            if (getLog().isDebugEnabled()) {
                getLog().debug("Adding ACLActorLoader for URI (" + actorLoader.getUri() + ")");

            }

        }

    }

    /**
     * Called by ACLFactory for each acl element; a duplicate id replaces the earlier ACL.
     */
    public void add(final ACL acl) {
        if (acl != null) {

            if (getLog().isDebugEnabled()) {
                getLog().debug("new ACL (" + acl + ")");
            }

            this.state.acls.put(acl.id(), acl);
        }
    }

    /**
     * Fallback for unknown selector types; selects nothing.
     */
    private static final ACLSelector VOID_SELECTOR = new ACLSelector() {
        @Override
        List<String> select(final String pattern) {
            return Collections.emptyList();
        }
    };

    /**
     * Passes the pattern to the selector named by the info's selector type; an unknown type yields
     * an empty list after a warning.
     */
    List<String> select(final ApplyACLInfo applyACLInfo) {
        return findSelector(applyACLInfo).select(applyACLInfo.getPattern());
    }

    private ACLSelector findSelector(final ApplyACLInfo applyACLInfo) {
        checkModification();

        final String selectorType = applyACLInfo.getSelectorType();

        ACLSelector selector = this.state.selectors.get(selectorType);

        if (selector == null) {

            getLog().warn("Invalid ACL selector type (" + selectorType + ") in (" + applyACLInfo.getSource() + ")");

            selector = VOID_SELECTOR;
        }
        return selector;
    }

    /**
     * Appends a location-tagged element listing the current state's actors; ACLs are not included,
     * and no modification check runs first.
     */
    void appendXmlTo(final Element aclStatus) {

        final Document document = aclStatus.getOwnerDocument();
        final Element aclDocument = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-document");
        aclDocument.setAttribute("location", this.location);
        aclStatus.appendChild(aclDocument);

        final Element aclActorList = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-actor-list");
        aclDocument.appendChild(aclActorList);

        for (final ACLActor actor : this.state.actors.values()) {
            actor.appendXmlTo(aclActorList);
        }
    }

    /**
     * Affects only the current state; a later reload rebuilds it from the file, so the actor
     * returns if the file still defines it.
     */
    void removeActor(String id) {
        state.actors.remove(id);
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
