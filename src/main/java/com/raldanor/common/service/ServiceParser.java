package com.raldanor.common.service;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * ServiceParser
 * 
 * 
 */
public interface ServiceParser {

    /**
     * Parses the Document which defines the service. The service description found in Document is parsed and stored in
     * the given path
     * 
     * @param store
     *            the storage path
     * @param sd
     *            the Document definition to parse
     * @throws IOException
     *             the exception
     * @throws SAXException
     *             the exception
     */
    void parse(File store, Document sd) throws IOException, SAXException;
}
