/*
 * Runs services inside the calling process with no version or client-host checks. ON_AGENT_SIDE is
 * set for the run, the logging context and an info line are recorded, and then the strategy
 * executes the service; the flag is removed even when that fails.
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.ServiceStrategy;

class LocalAgentImpl extends BaseAgentImpl implements Agent {

    LocalAgentImpl(final ServiceStrategy strategy) {
        super(strategy);
    }

    @Override
    Service doExecute(final Service service) throws ServiceExecuteException {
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
}
