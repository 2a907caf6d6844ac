package com.raldanor.common.utils.xml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * The simple document parser used by the cache.
 */
public interface DocParser {

    /**
     * Create a new {@link Document} instance used by this parser.
     *
     * @return the new {@link Document} instance.
     */
    Document newDocument();

    /**
     * Parse the given {@link InputSource} and returns the resulting {@link Document} instance.
     *
     * @param input the InputSource to parse.
     * @return the parsed {@link Document}.
     * @throws SAXException if a SAX error occurs
     * @throws IOException if an IO error occurs
     */
    Document parse(InputSource input) throws SAXException, IOException;

    /**
     * Get the current <code>EntityResolver</code> used by the parser.
     *
     * @return the <code>EntityResolver</code> used by the parser.
     */
    EntityResolver2 getEntityResolver();

    /**
     * Set the <code>EntityResolver</code> used by the parser.
     *
     * @param resolver a <code>EntityResolver</code> instance.
     */
    void setEntityResolver(EntityResolver2 resolver);
}
