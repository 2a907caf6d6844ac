/*
 * Builds spoolers in two ways: by reading one back from an object stream, or from spooler info and
 * a user together with the injected service definition store. Each path rejects a null first
 * argument with IllegalArgumentException before constructing a SpoolerImpl.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerInfo;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.inject.Inject;

public class DefaultSpoolerFactory implements SpoolerFactory {

    /**
     * Only spoolers built from SpoolerInfo receive this store; the stream path does not use it.
     */
    private final ServiceDefinitionStore serviceDefinitionStore;

    @Inject
    public DefaultSpoolerFactory(final ServiceDefinitionStore store) {
        serviceDefinitionStore = store;
    }

    @Override
    public Spooler create(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
        if (ois == null) {
            throw new IllegalArgumentException("Null ObjectInputStream"); //$NON-NLS-1$
        }
        return new SpoolerImpl(ois);
    }

    @Override
    public Spooler create(final SpoolerInfo spoolerInfo, final User user) {
        if (spoolerInfo == null) {
            throw new IllegalArgumentException("Null SpoolerInfo"); //$NON-NLS-1$
        }
        // The user is not checked here and is passed through as given, so it may be null.
        return new SpoolerImpl(serviceDefinitionStore, spoolerInfo, user);
    }

}
