package com.raldanor.common.utils.xml;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.TransformerHandler;

/**
 * The Interface StylesheetCache provides methods to get a (cached)
 * {@link Transformer} or a (cached) {@link TransformerHandler} from a given
 * XSL source.
 */
public interface StylesheetCache {

    /**
     * Gets the transformer.
     *
     * @param xslSource
     *            the xsl source
     * @return the transformer
     * @throws TransformerException
     *             the transformer exception
     */
    Transformer getTransformer(Source xslSource) throws TransformerException;

    /**
     * Gets the transformer handler.
     *
     * @param xslSource
     *            the xsl source
     * @return the transformer handler
     * @throws TransformerException
     *             the transformer exception
     */
    TransformerHandler getTransformerHandler(Source xslSource)
            throws TransformerException;
}
