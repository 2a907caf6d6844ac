/*
 * Keeps service definitions like its parent store but refuses composite agent infos: for any
 * CompositeAgentInfo, add logs a fatal error and throws IllegalAccessError; any other info goes to
 * the parent.
 */
package com.raldanor.server.repository.pro;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.CompositeAgentInfo;
import com.raldanor.common.service.DefaultServiceDefinitionStore;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.utils.xml.DocumentCache;

import javax.inject.Inject;

public class ProfessionalServiceDefinitionStore
extends DefaultServiceDefinitionStore {

    @Inject
    public ProfessionalServiceDefinitionStore(final DocumentCache documentCache,
                                              final ServiceParserFactory serviceParserFactory) {
        super(documentCache, serviceParserFactory);
    }

    @Override
    public void add(final AgentInfo anAgentInfo) {
        // The check runs before super.add, so a rejected composite info is never stored.
        if(anAgentInfo instanceof CompositeAgentInfo) {
            final String msg = "this location (" + anAgentInfo + ") is not valid!";
            getLog().fatalError(msg);
            throw new IllegalAccessError(this +
                    ": ef:location-list is not allowed in the professional version");
        }
        super.add(anAgentInfo);
    }

    @Override
    public String toString() {
        return "RaldaNor Professional";
    }
}
