package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.sources.SourceFactory;

import javax.xml.transform.sax.SAXTransformerFactory;

/**
 * A factory for creating StylesheetCache objects.
 */
public interface StylesheetCacheFactory {

    /**
     * Builds the stylesheet cache.
     *
     * @param tFactory
     *            the transformer factory
     * @param sourceFactory
     *            the source factory
     * @return the stylesheet cache
     */
    StylesheetCache build(SAXTransformerFactory tFactory,
            SourceFactory sourceFactory);

}
