/*
 * Supplies the default stylesheet cache for a given transformer factory and source factory.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.sources.SourceFactory;

import javax.xml.transform.sax.SAXTransformerFactory;

public class DefaultStylesheetCacheFactory implements StylesheetCacheFactory {

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.common.utils.xml.StylesheetCacheFactory#build(javax. xml.transform.sax.
     * SAXTransformerFactory, com.raldanor.common.utils.sources.SourceFactory)
     */
    @Override
    public StylesheetCache build(final SAXTransformerFactory transformerFactory, final SourceFactory sourceFactory) {
        // Each cache gets its own ExpandResolver, which it wraps and installs on the transformer
        // factory, so files resolved while a stylesheet compiles are recorded as that sheet's
        // dependencies and checked by hasChanged on later loads.
        return new DefaultStylesheetCache(transformerFactory, sourceFactory, new ExpandResolver());
    }
}
