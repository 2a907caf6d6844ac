/*
 * Remote interface whose execute takes a Service and returns a Service; RMI, I/O and
 * service-execution failures surface as checked exceptions.
 */
package com.raldanor.common.agent;

import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 *
 * Agent
 * 
 * 
 */
public interface Agent extends Remote {
  
  String EF_VERSION = "EF_VERSION";
  
	Service execute(Service service) throws RemoteException, IOException,
			ServiceExecuteException;

}
