/*
 * Builds a fresh authorization service for each call from a subclass factory and initialises it
 * from the HTTP request. authorize() then either runs the service in-process or loads the
 * request's service definition file and hands the service to the executor. Parse and execution
 * failures come back as a NoService that carries a user-facing message instead of an exception.
 * getUsername() uses the same factory and init step, but only reads the user from the service.
 */
package com.raldanor.server.authorization;

import com.raldanor.common.User;
import com.raldanor.common.authorization.Authority;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.utils.ServerUtils;

import java.rmi.ConnectException;
import java.rmi.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractAuthority implements Authority
{

    /**
     * Logger shared with subclasses through getLog(); every debug and info call is guarded by a
     * level check.
     */
    private final Log                 itsLog;
    /**
     * Parses the service definition file named by the request before a non-local service is
     * executed.
     */
    private final ServiceDefinitionStore itsStore;
    /**
     * Runs services that are not local; its result replaces the service returned by authorize().
     */
    private final ServiceExecutor        itsExecutor;


    protected AbstractAuthority(final Log log, 
                                final ServiceDefinitionStore store,
                                final ServiceExecutor executor)
    {
       itsLog      = log;
       itsStore    = store;
       itsExecutor = executor;
    }


    /**
     * Called once per getUsername() or authorize() call, and init() is applied straight after, so
     * each call expects a new, uninitialised instance.
     */
    protected abstract AuthorizationService createAuthorizationService();


    /* Do not return null, simply return empty */
    @Override public String getUsername(final HttpServletRequest request)
    {
       final AuthorizationService service = createAuthorizationService();
       // An empty URI is passed because only the user resolved during init is read here.
       service.init("", request);

       final User              user = service.getUser(); 
       // A missing user maps to the empty string, so callers never receive null.
       final String        username = (user != null) ? user.getUsername() : "";
       
       return (username);
    }

    
    
    @Override public AuthorizationService authorize(final String              uri,
                                                    final HttpServletRequest  req, 
                                                    final HttpServletResponse resp)
    {
       AuthorizationService service = createAuthorizationService();
       service.init(uri, req);
       
       if (this.getLog().isDebugEnabled())  this.getLog().debug("using service (" + service + ") for authentication");

       // A service that reports errors after init is never executed; it is logged at info level
       // and returned unchanged.
       if ( !service.hasErrors() )
       {          
          // In AbstractAuthorizationService, isLocal() is true when no bin directory resolves, and
          // execute() returns the service itself.
          if (service.isLocal())
          {
             if (this.getLog().isDebugEnabled())  this.getLog().debug(service + " is local");   
            
             return ( service.execute() );
          }
          else
          {
             try
             {
                final String file = ServerUtils.getFileFromRequest(req);
               
                if (this.getLog().isDebugEnabled())  this.getLog().debug("parsing path (" + file + ")" );
               
                // The SDF is parsed only when the request names a file; a parse failure stops
                // before execution and returns a NoService naming the file.
                if ( !Utils.isVoid(file) )
                {
                   try
                   {
                      itsStore.parseSDF(file);
                   }
                   catch (final SdfParsingException spe)
                   {
                      this.getLog().error("Could not parse path (" + file + ")", spe);
                    
                      return ( new NoService(service.name(), 
                                             "Couldn't parse Service Definiton File (" + file+ ")",
                                             this.toString() + ".authorize") );
                   }
               }

               // The cast relies on the executor handing back an AuthorizationService for an
               // AuthorizationService input.
               service = (AuthorizationService)itsExecutor.execute(service);
             }
             catch  (final ServiceExecuteException see)
             {
                // The message is chosen by the cause: ConnectException gives the agent-down text,
                // UnknownHostException gives the hostname text, and any other cause gives the
                // exception's own message.
                String message = "";
                if (see.getCause() instanceof ConnectException) 
                {
                   message += "It seems that your Agent is down."
                      + "\nPlease contact your EF Portal Administrator.";
                }
                else if (see.getCause() instanceof UnknownHostException)
                {
                   message += "It seems that the hostname used to contact your Agent is " 
                      + "incorrect."
                      + "\nPlease contact your EF Portal Administrator.";
                }
                else
                {
                   message += see.getMessage();
                }
                return(new NoService(service.name(), 
                                     message,
                                     this.toString() + ".authorize"));
             }
          }
       }
       else
       {
           if (getLog().isInfoEnabled())
           {
               getLog().info("service (" + service.URI() +
                             ") contains errors: " + service.toNode());
           }
       }

       // Returns the executed service, or the original one when it had errors at init.
       return ( service );
    }
    

  //
  // Internal (protected)
  //
  protected Log getLog()
  {
     return ( itsLog );
  }
  

  @Override public String toString()
  {
      // Used as the source label in NoService messages, for example "<class name>.authorize".
      return ( this.getClass().getName() );
  }
    
}
