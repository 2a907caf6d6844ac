package com.raldanor.common.utils.xml;

import org.w3c.dom.Document;

/**
 * This interface defines methods used to obtain DOM {@link Document}s with dependencies.
 */
public interface DocumentCache {

    /**
     * Get a {@link Document} for the specified systemID. If necessary, the document is loaded or
     * reloaded from this resource.
     * <p>
     * <b>Note:</b> This method will return a copy of the cached object. The intended purpose of
     * this is to provide a document to be edited and/or transformed.
     * </p>
     *
     * @param systemID the String format of the resource
     * @return return a copy of the specified {@link Document}.
     * @throws DocumentCreateException if an error occur in creating the document
     */
    Document getDocumentClone(String systemID) throws DocumentCreateException;

    /**
     * Obtain the {@link Document} created from the resource indicated. If necessary, the document
     * is loaded or reloaded from this resource.
     * <p>
     * <b>Note:</b> This method will return the cached object. The intended purpose of this is to
     * provide a read-only cached Document for other utils.
     * </p>
     *
     * @param systemID the String format of the resource
     * @return Document the specified Document.
     * @throws DocumentCreateException if an error occur in creating the document
     */
    Document getDocument(String systemID) throws DocumentCreateException;

}
