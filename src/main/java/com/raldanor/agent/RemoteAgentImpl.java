/*
 * Agent exported over RMI as soon as it is constructed, on the given port and socket factories, so
 * it can be bound and called remotely. Each call first rejects a caller whose EF_VERSION differs
 * from this build. It then records the RMI client's host for logging and runs the service with
 * ON_AGENT_SIDE set, removing the flag afterwards.
 */
package com.raldanor.agent;

import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

class RemoteAgentImpl extends BaseAgentImpl implements Remote {

    RemoteAgentImpl(final ServiceStrategy strategy, 
                    final int port, 
                    final RMIClientSocketFactory clientSocketFactory,
                    final RMIServerSocketFactory serverSocketFactory) throws RemoteException {
        super(strategy);
        UnicastRemoteObject.exportObject(this, port, clientSocketFactory, serverSocketFactory);
    }

    @Override
    Service doExecute(final Service service) throws RemoteException, ServiceExecuteException {
        checkVersion(service);
        setRMIClientHost(service);
        service.setAttribute("ON_AGENT_SIDE", Boolean.TRUE);
        try {
            this.setLoggingContext(service);
            this.dumpServiceExecution(service);
            return this.strategy.execute(service, false);
        }
        finally {
            service.removeAttribute("ON_AGENT_SIDE");
        }
    }

    private void setRMIClientHost(Service service) {
        try {
            // getClientHost throws ServerNotActiveException when the current thread is not serving
            // an RMI call. The call then goes on without the attribute, and setLoggingContext uses
            // REMOTE_ADDR instead.
            service.setAttribute("EF_RMI_CLIENT_HOST", UnicastRemoteObject.getClientHost());
        }
        catch (ServerNotActiveException snae) {
            if (getLogger().isWarnEnabled()) {
                getLogger().warn("No RMI client host in the call", snae);
            }
        }
    }

    private static void checkVersion(final Service service) throws RemoteException {
        String version = (String) service.getAttribute("EF_VERSION");
        // A missing attribute counts as a mismatch too, since equals(null) is false. Because this
        // check runs first, no attribute has been set when a caller is rejected.
        if (!Version.VERSION.equals(version)) {
            throw new RemoteException(String.format("Version mismatch: expected '%s' but got '%s'", Version.VERSION, version));
        }
    }

    private Log getLogger() {
        return LogFactory.getLog(getClass());
    }

}
