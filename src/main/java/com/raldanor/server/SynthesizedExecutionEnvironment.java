package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.filter.FilterUtils;
import com.raldanor.server.services.ServiceNotFoundException;

/**
 * Execution context of the current thread for running a service as a user outside any HTTP request: a
 * synthesized request on the service's SDF and URI, a synthesized response, fresh response properties
 * and the user's cache. Closing it clears the thread's context.
 */
public class SynthesizedExecutionEnvironment implements AutoCloseable {

   private final SynthesizedHttpServletRequest request;

   /**
    * @param user the user running the service
    * @param serviceInfo the service to run
    * @throws ServiceNotFoundException if no service is given
    */
   public SynthesizedExecutionEnvironment(User user, ServiceInfo serviceInfo) throws ServiceNotFoundException {
      // Checked before the context is touched, so a failed construction leaves nothing to clear.
      if (serviceInfo == null) {
         throw new ServiceNotFoundException("none given");
      }
      this.request = new SynthesizedHttpServletRequest(user, serviceInfo.getFile());
      // _uri names the service within the SDF, which serves as the request's translated path.
      this.request.setParameter("_uri", serviceInfo.getURI());

      // Overwrites whatever the thread's context held. Only close() clears it, so use
      // try-with-resources.
      ContextUtils.getContext().setUser(user);
      ContextUtils.getContext().setRequest(this.request);
      ContextUtils.getContext().setResponse(new SynthesizedHttpServletResponse());
      ContextUtils.getContext().setScheduledContext(true);
      // The calling plug-in and the current plug-in are the same: the service runs as if called
      // from its own plug-in.
      ContextUtils.getContext().setCallingPluginPath(Utils.findPluginRoot(serviceInfo.getFile()));
      ContextUtils.getContext().setPluginPath(Utils.findPluginRoot(serviceInfo.getFile()));
      ContextUtils.getContext().setResponseProperties(new ResponseProperties());
      FilterUtils.addCache(this.request);
   }

   public SynthesizedHttpServletRequest getRequest() {
      return this.request;
   }

   @Override
   public void close() {
      ContextUtils.clear();
   }
}
