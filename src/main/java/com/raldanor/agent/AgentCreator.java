/*
 * Declares how agents are obtained, either from an agent description or created fresh, and how
 * cached ones are cleared; AGENT_NAME is the RMI registry name.
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.service.AgentInfo;

import java.rmi.RemoteException;

public interface AgentCreator {

    final String AGENT_NAME = "RaldaNorAgent";

    public Agent create(AgentInfo agentInfo, boolean reload) throws Exception;
    
    public Agent create() throws RemoteException;

    public void clear();

}
