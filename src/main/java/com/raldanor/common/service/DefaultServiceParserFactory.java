/*
 * Builds a ServiceParserImpl over the given definition store and rejects a null store with
 * ParserCreateException.
 */
package com.raldanor.common.service;

import com.raldanor.server.services.ServiceParserImpl;

public class DefaultServiceParserFactory
        implements ServiceParserFactory
{
    @Override
    public ServiceParser create(final ServiceDefinitionStore store)
            throws ParserCreateException {
        if (store == null) {
            throw new ParserCreateException("Null store");
        }
        return new ServiceParserImpl(store);
    }
}
