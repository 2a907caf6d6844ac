package com.raldanor.server.enterprise;

import com.raldanor.common.service.DefaultServiceDefinitionStore;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.utils.xml.DocumentCache;

import javax.inject.Inject;

/**
 * Service definition store for RaldaNor Enterprise.
 *
 */
public class EnterpriseServiceDefinitionStore extends DefaultServiceDefinitionStore {

    /**
     *
     * Class constructor.
     *
     * @param cache
     *            document cache
     * @param parserFactory
     *            parser factory
     */
    @Inject
    public EnterpriseServiceDefinitionStore(
            final DocumentCache cache,
            final ServiceParserFactory parserFactory) {
        // All behaviour comes from DefaultServiceDefinitionStore. This class differs only in the
        // label it returns.
        super(cache, parserFactory);
    }

    @Override
    public String toString() {
        // A fixed edition label, not a listing of the store's content.
        return "RaldaNor Enterprise";
    }

}
