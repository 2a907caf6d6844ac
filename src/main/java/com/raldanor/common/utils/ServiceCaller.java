/*
 * Runs a service with request parameters, then exposes its result node and status code.
 */
package com.raldanor.common.utils;

import java.util.Map;

import org.w3c.dom.Node;

public interface ServiceCaller {   
   public Node getResult();
   public ServiceCaller execute(Map<String,String[]> parameters);
   public int getStatusCode();
}
