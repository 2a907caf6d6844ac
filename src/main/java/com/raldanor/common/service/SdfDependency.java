package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.CompositeSource;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import org.w3c.dom.Document;

/**
 * This class stores information about SDF dependency. It contains references to
 * SDF documents that should be checked each time a SDF has been modified.
 */
class SdfDependency {
    /**
     * This holds the SDF file itself plus every file added through dependsOn.
     */
    private final CompositeSource sources = new CompositeSource();
    private final Document document;
    private final String filename;

    /**
     * Create a new dependency object.
     * 
     * @param document
     *            SDF document cached in memory
     * @param filename
     *            SDF filename
     */
    SdfDependency(Document document, String filename) {
        this.document = document;
        this.filename = filename;
        // The SDF's own file is always registered, so editing it triggers a reload even when the
        // cache hands back the same Document.
        dependsOn(filename);
    }

    /**
     * Access to SDF filename.
     * 
     * @return SDF filename
     */
    String getFilename() {
        return filename;
    }

    /**
     * Add a new dependency to the sdf.
     * 
     * @param filename
     *            dependency filename
     */
    void dependsOn(String filename) {
        try {
            // A dependency that cannot be created is only logged and dropped. Later changes to
            // that file will not trigger a reload.
            sources.add(Utils.locate(SourceFactory.class).create(filename));
        } catch (SourceCreateException sce) {
            if (getLog().isWarnEnabled()) {
                getLog().warn(String.format("unable to add dependency to '%s'", filename), sce);
            }
        }
    }

    /**
     * Return true is the sdf or any dependency has changed so that its SDF must
     * be reloaded.
     * 
     * @param other
     *            a new SDF document
     * @return true if we need to reload it
     */
    boolean hasChanged(Document other) {
        // This is an identity check: a new Document instance from the cache counts as a change
        // even when its content is equal.
        return (other != document) // new document
                || sources.wasModified(); // one of dependencies changed
    }

    @Override
    public String toString() {
        return "SdfDependency[" + sources + "]";
    }

    /**
     * Create log everytime it is requested. It would have been cached by the
     * underlying factory
     * 
     * @return a consistent log
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
