package com.raldanor.common.strategy.os;

import com.raldanor.common.io.AgentProcess;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.AbstractServiceStrategy;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base class for all the EF OS-dependent strategies.
 */
public abstract class OperatingSystemStrategy
        extends AbstractServiceStrategy
{
   /**
    * Tells whether the name of the user owning the JVM was retrieved
    * correctly. When this field is false and the JVM is not run by the
    * super-user, the strategy aborts any job submission.
    */
   protected boolean JVMusernameIsValid = true;
   
   /**
    * Builds a new <code>OperatingSystemStrategy</code> instance.
    *
    * @param context   The context
    * @see #execute(Service, boolean)
    */
   public OperatingSystemStrategy(String context) {
       super(context);
   }
   
   /**
    * Executes a service.
    * @param service A <code>Service</code> instance
    * @param isLocal A flag set to true if the execution has to
    * be carried on locally (on the Raldanor gateway)
    * @return The same instance of the service passed in, updated with the new
    * process instance.
    * @throws ServiceExecuteException Any exception that can be thrown on the service
    * execution
    */
   protected Service doExecute(Service service, boolean isLocal)
           throws ServiceExecuteException
   {
      Script script = null;
      Process job = null;
      
      try {
         script = create(service);
         if (script == null) {
            // error... it shouldn't be possible...
            if (getLog().isErrorEnabled()) {
               getLog().error("unable to create script for service (" +
                              service.URI() + ")");
               getLog().error("service (" + service.URI() +
                              ") was returned 'as is'");
            }
            return service;
         }
         final String executingUser = script.getUser();
         
         // Checks run in this order: the super-user as executing user is always refused, then a
         // name with special characters. A void user passes both tests and is handled below.
         if (superUserIsExecuting(executingUser)) {
            job = getNoSuperUserProcess(service, executingUser);
         }
         else if (userContainsSpecialChars(executingUser)) {
            job = getInvalidUserProcess(service, executingUser);
         }
         else {
            getLog().debug("Agent as (" + JVM_OWNER +
                                     ") running command: \n" +
                                     service.getProperty("COMMAND"));
            // When the JVM runs as the super-user, an explicit user is required. Otherwise the
            // script runs unless the JVM owner's name could not be read.
            if (isSuperUserRunningJVM()){
               if (!Utils.isVoid(executingUser)) {
                  job = script.execute();
               }
               else {
                 job = getNoUsernameAgentProcess(service);
               }
            }
            else if (!JVMusernameIsValid){
               job = getBogusJVMAgentProcess(service);
            }
            else {
               job = script.execute();
            }
         }
         // Handing the process to the service transfers ownership. Clearing job stops the finally
         // block from destroying it.
         service.update(job);
         job = null;
      }
      catch (IOException ioe) {
         handleIOException(ioe, job, service);
      }
      finally {
         // Keeping must come before deletion. A streamed script is first copied to a temp file,
         // and a file script survives because deletion is skipped when scripts are kept.
         handleKeepScripts(script);
         handleScriptDeletion(script);
         // Destroys the process only when it never reached the service.
         kill(job);
      }
      return service;
   }
   
   /**
    * Replaces the failed job with an error process, so the service still gets a result.
    */
   private void handleIOException(IOException ioe, Process job, Service service) {
      if (job != null) {
         job.destroy();
      }
      if (getLog().isErrorEnabled()) {
         getLog().error("Error creating script", ioe);
      }
      job = createAgentProcess(service, 
                               "An I/O error was encountered submitting your job!"
                               + "\n\nPlease contact your EF Portal Administrator.");
      service.update(job);
   }
   private Process getBogusJVMAgentProcess(Service service) {
      if (getLog().isErrorEnabled()){
         getLog().error("The JVM has failed to retrieve the name " +
                                  "of the user running the EF Agent: (" +
                                  JVM_OWNER + ")");
      }
      return createAgentProcess(service, "The JVM had an error, probably a "
                                         + "JVM internal bug!");
   }
   private Process getNoUsernameAgentProcess(Service service) {
      if (getLog().isWarnEnabled()) {
         getLog().warn(toString() + ": agent is root, but there is no user! "
                                  + "Aborting execution of " + service.URI());
      }
      return createAgentProcess(service, "There is no username defined. "
                                         + "Can not execute the service");
   }
   private Process getInvalidUserProcess(Service service, String executingUser) {
      if (getLog().isInfoEnabled()) {
         getLog().info("Invalid user (" + executingUser + ")");
      }
      return createAgentProcess(service, "Invalid user " + executingUser + "!");
   }
   private boolean userContainsSpecialChars(String executingUser) {
      return !Utils.isVoid(executingUser) &&
               Utils.hasSpecialChar(executingUser);
   }
   private boolean superUserIsExecuting(String executingUser) {
      return !Utils.isVoid(executingUser) &&
               executingUser.equals(getSuperUser());
   }
   private Process getNoSuperUserProcess(Service service, String executingUser) {
      if (getLog().isWarnEnabled()) {
         getLog().warn("user " + executingUser + " cannot execute services!");
      }
      return createAgentProcess(service, "Super-user cannot execute services");
   }
   private void kill(Process job) {
      if (job != null) {
         job.destroy();
      }
   }
   /**
    * The conditions short-circuit. delete() runs only for file scripts when scripts are not kept,
    * and the warning logs the file path.
    */
   private void handleScriptDeletion(Script script) {
      if (script != null &&
          !script.streamScripts() &&
          !Utils.keepScripts() &&
          !script.delete() &&
          getLog().isWarnEnabled())
      {
         getLog().warn("Unable to delete script (" + script.getContents() + ")");
      }
   }
   private void handleKeepScripts(Script script) {
      if (script != null && script.streamScripts() && Utils.keepScripts()){
         try {
            script.writeScript();
         }
         catch (IOException io) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Couldn't stream script to file", io);
            }
         }
      }
   }
   /**
    * Creates a new AgentProcess that contains an error message
    *
    * @param srv the service that is responsible for the creation of the process
    * @param msg the error message
    * @return the resulting process
    */
   protected Process createAgentProcess(Service srv, String msg){
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      // The output mimics a real run: an id_START line, then the message, with exit code 1.
      // unique_id is set to the same id so the delimiter matches.
      String id = getUniqueID();
      srv.setEnv("unique_id", id);
      printWriter.println(id + "_START");
      printWriter.println(msg);
      printWriter.flush();
      printWriter.close();
      return new AgentProcess(stringWriter.toString(), 1);
   }
   
   /**
    * Creates a new Script.
    *
    * @param service The service that generates the Script
    * @throws IOException An IO exception can be thrown on the file handling to
    * write the shell Script.
    * @return <code>Script</code> that has been created.
    */
   protected abstract Script create(Service service) throws IOException;
}
