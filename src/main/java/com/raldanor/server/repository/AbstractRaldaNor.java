/*
 * Turns a service URI plus an HTTP request into a DOM answer: every call builds an ef:result
 * element, runs a chain of checks (logout flag, empty URI, authentication, license token) and, if
 * all pass, executes the service and appends its node. Executions hold the read side of a shared
 * read/write lock, so destroy can take the write side and wait for them to drain. After each
 * execution a static pool removes spoolers that the service left behind. Authentication also binds
 * the user to the current context and imports old java.util.prefs values into the preferences
 * manager once per user. initComponents must succeed before requests are served.
 */
package com.raldanor.server.repository;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseException;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.ErrorService;
import com.raldanor.common.service.NullService;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.server.UserPreferencesManager;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.raldanor.server.enterprise.FullDataStructureProvider;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.raldanor.server.utils.ServerUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Collaborators come from Utils.locate; the final fields keep the instances found at construction,
 * while the package-private getters look them up again on every call.
 */
public abstract class AbstractRaldaNor extends RaldaNor {

   /**
    * Shared by every instance because it is static; it runs spooler removals off the request
    * thread. After destroy shuts it down, execute throws RejectedExecutionException and
    * getServiceExecutionNode falls back to removing on the calling thread, for this and any other
    * instance.
    */
   private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(10);

   private final String                 version;
   private LicenseManager               licenseManager;
   /**
    * Set once by destroy. Afterwards getServiceExecutionNode answers with a "closed" error service
    * unless the request carries the EF_CALLSERVICE_REQUEST attribute.
    */
   private boolean                      isDestroyed;
   private final ServiceDefinitionStore serviceDefinitionStore;
   private final AuthorizationManager   authorizationManager;
   private final ServiceExecutor        serviceExecutor;
   private final DocParser              docParser;
   private final SpoolerRepository      spoolerRepository;
   private final AuthenticationManager  authenticationManager;
   private final ServiceFactory         serviceFactory;
   private final RaldaNorPostProcessor postProcessor;
   private final UserPreferencesManager prefManager;
   /**
    * Built once in the constructor; its node stands in whenever processImpl or executeImpl yields
    * null, and for the logout and empty-URI cases.
    */
   private final Service                nullService;

   /**
    * Only set after all three components start, so an init that throws leaves it false and a later
    * call starts again from the data structure provider.
    */
   private boolean                      initialized = false;
   /**
    * Each execution holds a read lock in getServiceExecutionNode; awaitRunningServices takes the
    * write lock, which blocks until every read hold is released.
    */
   final ReentrantReadWriteLock         rwl = new ReentrantReadWriteLock();

   /**
    * Key written into the user's stored preferences once the old java.util.prefs values have been
    * copied; hasToImportOldPreferences(User) reads it to skip the import.
    */
   private static final String          EF_OLD_PREFERENCES_IMPORTED = "EF_OLD_PREFERENCES_IMPORTED"; 
   // ========================================= CONSTRUCTION
   // ==========================================

   public AbstractRaldaNor() {

      // getServiceDefinitionStore, getAuthorizationManager and getSpoolerRepository can be
      // overridden in the package, and an override runs here, before any subclass field
      // initializers.
      this.serviceDefinitionStore = getServiceDefinitionStore();
      this.authorizationManager = getAuthorizationManager();
      this.serviceExecutor = Utils
            .locate(ServiceExecutor.class);
      this.docParser = Utils.locate(DocParser.class);
      this.spoolerRepository = getSpoolerRepository();
      this.authenticationManager = Utils
            .locate(AuthenticationManager.class);
      this.serviceFactory = Utils.locate(ServiceFactory.class);
      this.postProcessor  = Utils.locate(RaldaNorPostProcessor.class);
      this.prefManager    = Utils.locate(UserPreferencesManager.class); 

      // Java requires version and nullService to be assigned, so any failure in this block is
      // turned into an Error and construction fails instead of yielding a partly built object.
      try
      {
         // set Plugins version
         this.version = this.getVersion();

         // clean logging context
         this.getLog().newSession();

         // check on License
         this.licenseManager = Utils
               .locate(LicenseManager.class);

         // instantiate a null service
         this.nullService = new NullService(this.spoolerRepository);
      } catch (Exception e)
      {
         // toString runs here, and version may still be null, giving for example "RaldaNor[null]
         // couldn't be created".
         throw new Error(this + " couldn't be created", e);
      }
   }

   /**
    * Returns the same lock that getServiceExecutionNode uses through the field; destroy reaches it
    * through this getter.
    */
   ReentrantReadWriteLock getReentrantReadWriteLock()
   {
      return this.rwl;
   }

   /**
    * Looks the manager up on each call; destroy uses this getter rather than the field, so what
    * gets shut down is whatever the lookup returns at that time.
    */
   AuthorizationManager getAuthorizationManager()
   {
      return Utils.locate(AuthorizationManager.class);
   }

   ServiceDefinitionStore getServiceDefinitionStore()
   {
      return Utils.locate(ServiceDefinitionStore.class);
   }

   //
   // EF can be initialized only once by calling initComponents()
   // however it can be called many times and nothing is performed
   // since initialization has already been executed
   // Every exception is rethrown wrapped in an Error

   @Override
   public synchronized void initComponents()
   {
      if (this.initialized)
      {
         return;
      }
      try
      {
         // Order is data structure provider, then spooler repository, then scheduler; the
         // scheduler starts last, once the two structures it may depend on are initialized.
         this.getFullDataStructureProvider().init();

         this.getSpoolerRepository().init();

         // start Scheduler
         this.getServiceScheduler().start();

         this.initialized = true;
      } catch (Exception e)
      {
         throw new Error(this + " couldn't initialize", e);
      }

      // Only reached on the first successful call, because later calls return early and a failed
      // call throws before this point.
      Log diagnostics = LogFactory.getLog("diagnostics");

      Utils.checkJavaVersion(diagnostics);

      diagnostics.info("EF Portal Server STARTED (version: " + Version.VERSION //$NON-NLS-1$
            + ")");
   }

   @Override
   public String toString()
   {
      // With a version of "5.0" this yields "RaldaNor[5.0]".
      return "RaldaNor[" + this.version + "]";
   }

   @SuppressWarnings("nls")
   @Override
   public void destroy()
   {

      // destroy is not synchronized; the flag makes repeated calls a no-op. Because isDestroyed is
      // set first, requests that take the read lock from now on get the "closed" error service
      // instead of running.
      if (!this.isDestroyed)
      {
         this.isDestroyed = true;
         this.getLog().info("Shutting down RaldaNor...");
         // The scheduler stops first so it starts no new executions while the method waits for the
         // running ones.
         this.getServiceScheduler().shutdown();

         // Running services and pending spooler removals both use the spooler repository, so both
         // are drained before the repository and the data structure provider shut down.
         awaitRunningServices();
         awaitRemoveSpoolerExecutor();

         this.getSpoolerRepository().shutdown();
         this.getFullDataStructureProvider().shutdown();
         this.licenseManager = null;
         this.getServiceDefinitionStore().clear();
         this.getAuthorizationManager().shutdown();
         LogFactory.getLog("diagnostics").info("EF Portal is down.");
         // The parent's destroy runs last, after every collaborator here has been shut down.
         super.destroy();
      }
   }

   FullDataStructureProvider getFullDataStructureProvider()
   {
      return Utils.locate(FullDataStructureProvider.class);
   }

   SpoolerRepository getSpoolerRepository()
   {
      return Utils.locate(SpoolerRepository.class);
   }

   ServiceScheduler getServiceScheduler()
   {
      return Utils.locate(ServiceScheduler.class);
   }

   private void awaitRemoveSpoolerExecutor()
   {
      // shutdown lets removals already queued finish but refuses new ones. Waiting is capped at 30
      // seconds, and either outcome is only logged before destroy continues.
      EXECUTOR.shutdown();
      try
      {
         if (EXECUTOR.awaitTermination(30, TimeUnit.SECONDS))
         {
            this.getLog().info("Executor for asynchronous spooler removals stopped.");
         } else
         {
            this.getLog().info("Executor for asynchronous spooler removals timed out.");
         }
      } catch (InterruptedException exc)
      {
         // An interrupt is only logged as a warning; destroy goes on with the repository shutdown
         // regardless.
         this.getLog()
               .warn("Interrupted termination of Executor for asynchronous spooler removals");
      }
   }

   private void awaitRunningServices()
   {
      // The count is a snapshot used only for the log message; a thread holding the read lock
      // twice counts as two.
      int readLockCount = this.getReentrantReadWriteLock().getReadLockCount();
      if (readLockCount > 0)
      {
         this.getLog().info("Waiting for " + readLockCount + " running services to complete...");
      }
      // Blocks until every execution in getServiceExecutionNode has released its read lock.
      this.getReentrantReadWriteLock().writeLock().lock();
      this.getLog().info("All service executions completed.");
   }

   @SuppressWarnings("nls")
   private Service getServiceFromRequest(final String uri,
         final HttpServletRequest request)
   {
      // check if the requested SDF can be parsed
      String fileName = ServerUtils.getFileFromRequest(request);
      if (this.getLog().isDebugEnabled())
      {
         this.getLog().debug("new service requested from " + fileName);
      }

      // Resolution runs in this order: SDF parse result, lookup of the URI in the store, ACL
      // check. Each failure produces an ErrorService instead of an exception, so the caller still
      // gets a Service to render.
      Service service = getParseErrorService(fileName);

      if (service == null)
      {
         // get service info from the store
         // and create a new service
         ServiceInfo serviceInfo = this.serviceDefinitionStore
               .getService(uri);

         if (serviceInfo != null)
         {
            if (checkServiceAccess(request, serviceInfo))
            {
               if (this.getLog().isDebugEnabled())
               {
                  this.getLog().debug("service " + uri + " found");
               }
               // The factory receives the spooler repository and the request along with the
               // ServiceInfo; executeServiceOnAgent later decides whether the result is reused or
               // executed.
               service = this.serviceFactory.create(spoolerRepository,request,
                     serviceInfo);
            } else
            {
               this.getLog().warn(String.format("Service: %s cannot be accessed by user: %s", uri,
                     ServerUtils.getUserFrom(request, serviceInfo.getAgentId()).getUsername()));
               String serviceName = serviceInfo.getName();
               // With name "Job" and URI "u" the message reads: You can not access the service
               // "Job" with URI u. With a null name the first placeholder is empty, so the quoted
               // name is dropped.
               service = createErrorService(String.format("You can not access the service %s with URI %s", serviceName == null ? "" : "\"" + serviceName + "\" ", uri),
                     "Access Denied");
            }
         } else
         {
            this.getLog().error("No service found for URI (" + uri + ")");
            // Error service with only a message; the title and type are null.
            service = createErrorService("No service found for URI (" + uri
                  + ")");
         }
      }

      return service;
   }

   @SuppressWarnings("nls")
   private boolean checkServiceAccess(final HttpServletRequest request,
         final ServiceInfo serviceInfo)
   {
      ApplyACLInfo[] infos = serviceInfo.applyACLInfo();
      // The user is resolved with the service's agent ID, so one request can map to different
      // users for different agents.
      String username = ServerUtils.getUserFrom(request, serviceInfo.getAgentId()).getUsername();
      // ACL entries come from the ServiceInfo and the action checked is always "execute".
      boolean canAccess = this.authorizationManager.check(infos, username,
            "execute");
      if (this.getLog().isDebugEnabled())
      {
         this.getLog().debug(
               "asked ACL user (" + username + "), action (execute) on " + 
               "service (" + serviceInfo.getURI() + "); answer is: " + canAccess);
      }
      return canAccess;
   }

   /**
    * Returns null to mean the SDF parsed; parseSDF runs on every call, so a process request
    * reaches it once in checkAuthentication and again through runServiceFromRequest.
    */
   @SuppressWarnings("nls")
   private Service getParseErrorService(String fileName)
   {
      // A void file name never reaches parseSDF; it yields an "sdf-parse" error service with a
      // fixed message.
      if (Utils.isVoid(fileName))
      {
         return createErrorService("Empty SDF filename", 
               "Service Definition File parsing error", "sdf-parse");
      }

      try
      {
         this.serviceDefinitionStore.parseSDF(fileName);
      } catch (SdfParsingException spe)
      {
         this.getLog().error("error parsing SDF (" + fileName + ") ", spe);
         // The message shown comes from the exception's cause; without a cause a generic text is
         // used and the details go only to the log.
         Throwable cause = spe.getCause();
         String error;
         if (cause != null)
         {
            error = cause.getMessage();
         } else
         {
            error = "Unknown error: ask administrator to look at logs";
         }

         return createErrorService(error, 
               "Service Definition File parsing error", "sdf-parse");
      }
      return null;
   }

   private static ErrorService createErrorService(String errorMsg, String title,
         String type)
   {
      // Every overload ends here; the last three constructor arguments are always null.
      return new ErrorService(errorMsg, title, type, null, null, null);
   }

   private static ErrorService createErrorService(String errorMsg, String title)
   {
      return createErrorService(errorMsg, title, null);
   }

   private static ErrorService createErrorService(String errorMsg)
   {
      // Message-only variant: both title and type are null.
      return createErrorService(errorMsg, null, null);
   }

   protected Service runServiceFromRequest(final String uri,
                                           final HttpServletRequest request)
   {
      try
      {
         // uri can be null in some weired cases: check before further
         // processing with it
         Service service;

         // A null URI yields an error service that still goes through the spooler and env steps
         // and executeServiceOnAgent, which returns it unexecuted when it reports errors.
         if (uri == null)
         {
            this.getLog().error("Incoming URI is null, "
                    								  + "return error service");
            service = createErrorService("Can not find Service for "
                  + "null URI.");
         } else
         {
            service = getServiceFromRequest(uri, request);
         }

         // Set the Spooler, if any.
         setSpooler2Request(service.getSpooler(), request);
         
         String path = ContextUtils.getContext().getPluginPath();
         // EF_PLUGIN_PATH is set only when the context has a non-void plugin path, after passing
         // it through Utils.replaceEfRoot.
         if (!Utils.isVoid(path))
         {
            service.setEnv("EF_PLUGIN_PATH", Utils.replaceEfRoot(path));
         }

         return executeServiceOnAgent(service);
      } catch (Exception e)
      {
         this.getLog().error("problems executing service (" + uri + ")", e);
         // Any exception from lookup, env setup or execution becomes an error service whose text
         // is the exception message followed by a line asking to contact the administrator.
         return createErrorService(e.getMessage()
               + "\nPlease contact your EF Portal Administrator");
      }
   }

   private static void setSpooler2Request(final Spooler spooler,
         final HttpServletRequest request)
   {
      // A service with no spooler leaves the request attributes unchanged.
      if (spooler != null)
      {
         request.setAttribute("EF_SPOOLER_URI", spooler.getURI());
      }
   }

   @SuppressWarnings("nls")
   private Service executeServiceOnAgent(Service s)
         throws ServiceExecuteException
   {
      // A service that already reports errors is returned as it is, without execution or
      // registration.
      if (!s.hasErrors())
      {
         // the service can reuse an existing spooler
         if (!s.isReusable())
         {
            
            if (this.getLog().isDebugEnabled())
            {
               this.getLog().debug("Service " + s.URI() + " successfully built");
            }
            // execute may return a different Service instance, so s is reassigned and the later
            // checks look at the executed result.
            s = this.serviceExecutor.execute(s);

            if (!s.hasErrors())
            {
               // now I put the new service in the Map
               this.serviceFactory.add(this.serviceDefinitionStore
                  .getService(s.URI()), s);
            }
         } else
         {
            if (this.getLog().isDebugEnabled())
            {
               this.getLog().debug(s.URI() + " has been reused.");
            }
         }
      }
      return s;
   }

   @Override
   public Node process(final String uri, final HttpServletRequest request,
         final HttpServletResponse response, final boolean mustExecute)
   {
      // The result element is created before processing so that profile tags added during
      // processing end up in the same document.
      Element result = createResultElement(request);

      Node node = processImpl(uri, request, response, mustExecute, result);

      if (node == null)
      {
         node = this.nullService.toNode();
      }

      // Profile tags were already appended to result, so they come before the service output among
      // its children.
      moveOutputToResult(result, node);

      return result;
   }

   @Override
   public Node execute(String uri, HttpServletRequest request)
   {
      // Unlike process, this path skips the logout, empty-URI, authentication and license checks,
      // and it passes no response.
      Element result = createResultElement(request);

      Node node = executeImpl(uri, request, result);

      if (node == null)
      {
         node = this.nullService.toNode();
      }

      moveOutputToResult(result, node);

      return result;

   }

   private static void moveOutputToResult(Element result, Node node)
   {
      // adoptNode moves the node into the result's document, detaching it from any parent it had
      // in its own document.
      result.appendChild(result.getOwnerDocument().adoptNode(node));
   }

   private Element createResultElement(HttpServletRequest request)
   {
      // A fresh document per call, so results from concurrent requests never share a DOM.
      Document document = this.docParser.newDocument();
      Element result = document.createElementNS(
                                                "http://www.raldanor.com/2000/RaldaNor",
                                                "ef:result");
      document.appendChild(result);

      String requestURI = request
            .getParameter("_uri");
      // The "uri" attribute comes from the _uri request parameter, not from the uri argument
      // passed to process.
      result.setAttribute("uri", requestURI);
      if (this.getLog().isDebugEnabled())
      {
         this.getLog().debug("set ef:result URI (" + requestURI + ")");
      }
      
      // The query string is appended only when non-void; for a request URL ending in /run with
      // query a=1, req-url becomes .../run?a=1.
      StringBuffer sb = request.getRequestURL();
      if(!Utils.isVoid(request.getQueryString()))
         sb.append("?").append(request.getQueryString());
      
      result.setAttribute("req-url", sb.toString());
      
      return result;
   }
   

   private static boolean httpAuthenticationRequest(HttpServletRequest request)
   {
      // True only when the EF_HTTP_AUTHENTICATION property parses as true (case-insensitive) and
      // the container reports a remote user.
      boolean httpAuth = Boolean.parseBoolean(Utils.getProperty(
            "EF_HTTP_AUTHENTICATION"));
      return httpAuth && !Utils.isVoid(request.getRemoteUser());
   }

   @SuppressWarnings("nls")
   private Node processImpl(String uri, HttpServletRequest request,
         HttpServletResponse response, boolean mustExecute, Element result)
   {

      Node resultNode = null;

      // With no URI under HTTP authentication, authentication is forced against the URI derived
      // from the request's SDF; if that yields no node the chain below still runs with the null
      // uri.
      if ((uri == null) && (httpAuthenticationRequest(request)))
      {
         // force authentication against the service URI derived from the request's SDF
         resultNode = checkAuthentication(request, response, ServerUtils.getSdfUriFromRequest(request));
      }

      // Each check returns null to mean "pass"; the assignments inside the condition keep the
      // first non-null node, and short-circuiting skips the remaining checks.
      if ((resultNode == null)
            && (resultNode = checkRequestAndURI(uri, request, result)) == null
            && (resultNode = checkAuthentication(request, response, uri)) == null
            && (resultNode = addSessionToken(request)) == null)
      {
         if (mustExecute)
         {
            resultNode = processExecute(uri, request, response, result);
         } else
         {
            // When execution isn't requested and every check passed, only the null node, plus the
            // profile when allowed, is returned.
            resultNode = createNullNode(request, result);
         }
      }
      return resultNode;
   }

   @SuppressWarnings("nls")
   private Node processExecute(String uri, HttpServletRequest request,
         HttpServletResponse response, Element result)
   {

      User user = setupLoggingContext(uri, request);
      Node resultNode = getServiceExecutionNode(uri, request, response, user,  result);
      // The license check runs only on the process path and may replace the service node; execute
      // does not call it.
      return licensingPostProcess(request, resultNode);

   }

   private Node executeImpl(String uri, HttpServletRequest request,
         Element result)
   {
      User user = setupLoggingContext(uri, request);
      // Preferences are fetched here on every execute call, while the process path fetches them
      // only during a fresh authentication.
      fetchUserPreferences(user);
      return getServiceExecutionNode(uri, request, null, user, result);
   }

   private static User setupLoggingContext(String uri,
         HttpServletRequest request)
   {
      // The agent used to resolve the user is derived from the URI itself.
      User user = ServerUtils.getUserFrom(request,
            Utils.uriToAgent(uri));

      addToLoggingContext(uri, user);
      return user;
   }

   private Node licensingPostProcess(HttpServletRequest request, Node resultNode)
   {
      try
      {
         // On a LicenseException the whole service output is replaced by a license error node of
         // type "license".
         return this.licenseManager.checkResult(request, resultNode);
      } catch (LicenseException le)
      {
         this.getLog().error(le.getClass().getName() + ": " + le.getMessage());
         this.getLog().debug("Exception details...", le);
         ErrorService es = createErrorService(le.getMessage(), 
               "EF Portal License Error", "license");
         return es.toNode();
      }
   }

   private Node getServiceExecutionNode(final String uri,
                                        final HttpServletRequest request,
                                        final HttpServletResponse response,
                                        final User user,
                                        final Element result)
   {
      // Locked before the try block, so the finally below unlocks only a lock this thread actually
      // acquired.
      this.rwl.readLock().lock();
      try
      {
         Service service;
         // Calls marked with the EF_CALLSERVICE_REQUEST attribute still run after destroy; all
         // others get a "closed" error service.
         if (this.isDestroyed && request.getAttribute("EF_CALLSERVICE_REQUEST") == null)
         {
            getLog().warn("EF Portal has been closed," 
                   + " refusing to execute service (" + uri + ") for user (" + user.getUsername() + ")");
            service = createErrorService("EF Portal has been closed.");
         }
         else
         {
            // service is assigned exactly once in this if/else, which keeps it effectively final
            // so the lambda below may capture it.
            service = runServiceFromRequest(uri, request);
         }
         
         try
         {
            Node node = service.toNode();
    
            // ACL is applied to the node's whole owner document, and post-processing runs only
            // when there is a node.
            applyACLToServiceNode(user, node);
    
            if (node != null)
            {
               postProcess(request, response, node.getOwnerDocument());
            }
            
            // Profile tags go into the result element even when the service returned a null node.
            addProfileTags(request, user, result);
            return node;
         }
         finally
         {
            try
            {
               // Spooler removal is scheduled whether or not rendering above threw.
               // ContextUtils.clear runs on the pool thread after removal, even if removal throws.
               EXECUTOR.execute(() -> {try
                                       {removeServiceSpooler(service);}
                                       finally
                                       {ContextUtils.clear();}
                                 });
            }
            catch (RejectedExecutionException exc)
            {
               // Once the pool is shut down, removal runs on the calling thread, and
               // ContextUtils.clear is not called there.
               removeServiceSpooler(service);

            }
         }
      }
      catch (Exception e)
      {
         this.getLog().error("Unexpected error during service execution.", e);
         // Rethrowing the caught Exception needs no throws clause because the try block throws
         // only unchecked exceptions.
         throw e;
      }
      finally
      {
         this.rwl.readLock().unlock();
      }

   }

   @SuppressWarnings("nls")
   private void removeServiceSpooler(Service service)
   {
      // Services without a spooler need no cleanup.
      Spooler spooler = service.getSpooler();

      if (spooler != null)
      {
         // fetch the current instance of this Spooler from the repository
         spooler = this.spoolerRepository.getSpooler(spooler.getURI());

         // Two cases are removed: a spooler left by a failed service that still owns it, and any
         // spooler whose ttl is 0. Other spoolers stay in the repository.
         if (isErrorSpooler(service))
         {
            // The spooler is forced server-local before delete is called.
            spooler.forceServerLocal(true);
            try
            {
               if (this.spoolerRepository.delete(spooler))
               {
                  if(this.getLog().isInfoEnabled()){
                     User user = service.getUser();
                     String username = user != null ? user.getUsername() : "<UNKNOWN>";
                     this.getLog().info(
                           "removed " + spooler
                                 + " due to aborted flow for " + "service ("
                                 + service.URI() + ") executed by user ("
                                 + username + ")");
                  }
               }
            } catch (ServiceExecuteException see)
            {
               if (this.getLog().isWarnEnabled())
               {
                  this.getLog().warn(
                        "couldn't remove service-aborted spooler", see);
               }
            }
         } else if ((spooler != null) && (spooler.ttl() == 0))
         {
            try
            {
               // delete returning false is reported only as a warning; the spooler stays in the
               // repository.
               if (!this.spoolerRepository.delete(spooler))
               {

                  this.getLog().warn(
                        "could not destroy short-term spooler ("
                              + spooler + ")");
               } else if(this.getLog().isDebugEnabled())
                  this.getLog().debug(
                        "destroyed short-term spooler (" + spooler
                              + ")");
            } catch (ServiceExecuteException see)
            {
               if (this.getLog().isWarnEnabled())
               {
                  this.getLog().warn(
                        "couldn't remove short-term spooler ("
                              + spooler.getURI() + ")", see);
               }
            }
         }
      }
   }

   private boolean isErrorSpooler(Service service)
   {
      // a service that failed while still owning its spooler
      // leaves a spooler that has to be removed
      return service.hasErrors()
            && !checkAttribute(service, "OWNERSHIP_CHANGED")
            && checkAttribute(service, "OWNS_SPOOLER");
   }

   @SuppressWarnings("nls")
   private boolean checkAttribute(Service service, String key)
   {
      // The attribute is cast to String, so a non-String value throws ClassCastException;
      // parseBoolean gives true only for "true" in any case, and false for null.
      String value = (String) service.getAttribute(key);
      if(getLog().isDebugEnabled())
      {
         getLog().debug("found value (" + value + ") for key (" +key + ") in service ("+service.URI()+")");
      }
      return Boolean.parseBoolean(value);
   }

   private void addProfileTags(HttpServletRequest request, final User user, final Element result)
   {
      // Adds the profile unless the request explicitly disables it.
      if (shouldAddProfile(request)){
         addUserProfile(user, result);
      }

   }

   private static boolean shouldAddProfile(HttpServletRequest request)
   {
      // A missing add.profile attribute means add; a present one must be a Boolean, so
      // Boolean.FALSE suppresses the profile and any other type throws ClassCastException.
      return ((request.getAttribute("add.profile") == null) || 
            ((Boolean) request.getAttribute("add.profile")).booleanValue());
   }

   private void applyACL(final User user, final Document doc)
   {
      // ACL rules are applied using the plugin path from the current context; user must not be
      // null.
      this.authorizationManager.applyACL(doc, user.getUsername(), ContextUtils.getContext().getPluginPath());
   }

   private void applyACLToServiceNode(final User user, final Node node)
   {
      if (node != null)
      {
         applyACL(user, node.getOwnerDocument());
      }
   }

   private static void addToLoggingContext(String uri, User user)
   {
      LoggingContext.getCurrentLoggingContext().add(
            "EF_USER", user.getUsername());
      LoggingContext.getCurrentLoggingContext().add(
            "uri", uri);
   }

   private Node checkAuthentication(HttpServletRequest request,
         HttpServletResponse response, String uri)
   {

      Node node = null;
      // An SDF parse error takes precedence; authentication is attempted only when the SDF parses.
      Service service = getParseErrorService(ServerUtils
            .getFileFromRequest(request));

      if (service != null)
      {
         node = service.toNode();
      }

      if (node == null)
      {
         node = submitAuthenticationService(request, response, uri);
      }

      return node;
   }

   @SuppressWarnings("nls")
   private Node submitAuthenticationService(final HttpServletRequest request,
         final HttpServletResponse response, final String uri)
   {
      Node node = null;
      // A null authority means neither the service nor its agent is known; an empty authority is
      // still valid and goes on to authentication.
      String authority = getAuthorityForUri(uri);

      if (authority == null)
      {
         return createErrorService("Invalid service URI ",
               "No SDF found for URI " + uri, "sdf-parse").toNode();
      } else
      {
         if (this.getLog().isDebugEnabled())
         {
            this.getLog().debug(
                  "authority (" + authority + ") for uri (" + uri + ")");
         }
      }
      
      // Returning null from this method lets processImpl continue. That happens when the request
      // is already authenticated, or when authentication succeeds and no logout has been flagged.
      if (!this.authenticationManager.isAuthenticated(request, authority))
      {
         AuthorizationService as = this.authenticationManager.authenticate(uri,
               request, response, authority);
         
         if (as.isAuthorized())
         {
            // The user is bound to the context with fetchPrefs true, so preferences, including the
            // one-time import, load here before the post-login service runs.
            bindUserToCurrentContext(ServerUtils.getUserFrom(request), true);
            Service loginService = null;
            if (as.getUser() != null)
            {
               loginService = new LoginService(as.getUser());
               String path = ContextUtils.getContext().getPluginPath();
               if (!Utils.isVoid(path))
               {
                  loginService.setEnv("EF_PLUGIN_PATH", Utils.replaceEfRoot(path));
               }
               try
               {
                  // A failing post-login service is only logged; authentication still counts as
                  // successful and loginService keeps the instance built before execution.
                  loginService = this.serviceExecutor.execute(loginService);
                  this.getLog().debug("successfully executed post login services");
               } catch (ServiceExecuteException see)
               {
                  this.getLog().warn("error executing post login services", see);
               }
            }

            Document doc = as.getDocument();

            if (doc != null)
            {
               if (loginService != null)
               {
                  Node postLoginNode = loginService.toNode();
                  if (postLoginNode != null)
                  {
                     // The post-login output is imported as a deep copy into the authentication
                     // document, under its root element.
                     doc.getDocumentElement().appendChild(
                           doc.importNode(postLoginNode, true));
                  }
               }

               applyACL(as.getUser(), doc);

               postProcess(request, response, doc);
            }
            
            // String.valueOf of a missing attribute yields "null", which parses as false, so the
            // node is returned only when the attribute is "true".
            if ( Boolean.parseBoolean( String.valueOf( request.getAttribute( "LOGOUT_ALREADY_PERFORMED" ) ) ) ) 
        	   node = as.toNode();
         } else
         {
            // On failed authentication the EF_USER property is used only for the log message, with
            // "<UNDEFINED>" when void; the authentication node ends the chain.
            String user = as.getProperty("EF_USER");
            if (Utils.isVoid(user))
            {
               user = "<UNDEFINED>"; 
            }
            
            if(getLog().isInfoEnabled())
            {
               this.getLog().info("USER(" + user + ") not authenticated");
            }
            node = as.toNode();
         }
      }else
      {
         // An already authenticated user is bound again for this request without reloading
         // preferences.
         bindUserToCurrentContext(ServerUtils.getUserFrom(request), false);
      }

      return node;
   }

   private void bindUserToCurrentContext(final User user, boolean fetchPrefs)
   {
      // A null user leaves the context unchanged.
      if (user != null)
      {
         ContextUtils.getContext().setUser(user);
         if(fetchPrefs)
            fetchUserPreferences(user);
      }
   }
   
   private Lock getOldPreferencesLock(String username)
   {
      // The lock name is "old-preferences." plus the username, so two requests for the same user
      // never import at the same time, while different users do not block each other.
      return Utils.locate(DistributedDataStructureProvider.class).getLock("old-preferences." + username);
      
   }
   private void fetchUserPreferences(User user)
   {
      // The import runs first so that imported values are already stored when getAll reads the
      // preferences.
      checkOldUserPreferences(user);
      Map<String,String> preferences = this.prefManager.getPreferences(user).getAll();
      for (String key : preferences.keySet())
      {
         String value = preferences.get(key);
         if (value != null)
         {
            // Entries with null values are skipped; every other stored preference becomes a
            // session setting on the User.
            user.addSessionSetting(key, value);
            if(getLog().isDebugEnabled())
               this.getLog().debug("Added persistent session variable (" + key + "), value (" + value + ") to the User instance");
         }
      }
   }

   private void checkOldUserPreferences(User user)
   {
      Lock userLock = getOldPreferencesLock(user.getUsername());
      userLock.lock();
      try
      {
         // The check runs inside the lock, so a second request waits and then finds the imported
         // flag already stored.
         if(hasToImportOldPreferences() &&
               hasToImportOldPreferences(user))
         {
            fetchOldPreferences(user);
         }
      }
      finally
      {
         userLock.unlock();
      }
   }

   private boolean hasToImportOldPreferences()
   {
      // The import is attempted only when the java.util.prefs.userRoot system property is set to a
      // non-void value.
      return !Utils.isVoid(System.getProperty("java.util.prefs.userRoot"));
   }
   
   @SuppressWarnings("nls")
   private boolean hasToImportOldPreferences(User user)
   {
      try
      {
         if (Boolean.parseBoolean(this.prefManager.getPreferences(user).get(EF_OLD_PREFERENCES_IMPORTED)))
         {
             return false;
         }
         Preferences prefs = Preferences.userRoot().node(user.getUsername());
         // node() creates the user's node if needed; a node with no keys is not imported and no
         // flag is written, so this check repeats on later calls.
         return prefs.nodeExists("") && prefs.keys().length > 0;
      }
      catch (BackingStoreException exc)
      {
         // A BackingStoreException is logged and treated as nothing to import.
         getLog().error("Couldn't check old preferences for user (" + user.getUsername() + ")");
         return false;
      }
   }
   
   @SuppressWarnings("nls")
   private void fetchOldPreferences(User user)
   {
      Preferences preferences = Preferences.userRoot().node(user.getUsername());
      Map<String,String> prefsToAdd = new HashMap<String, String>(); 
      getLog().info("Loading old preferences for user (" + user.getUsername() + ")");
      try
      {
         // Values are XML-unescaped before storing, for example "a&amp;b" becomes "a&b"; the debug
         // line logs the raw value.
         for (String key : preferences.keys())
         {
            String value = preferences.get(key,null);
            if (value != null)
            {
               prefsToAdd.put(key, StringEscapeUtils.unescapeXml(value));
               getLog().debug("Added " + key + "=" + value + " to user persistent values");
            }
         }
         // The flag goes into the same map, so values and flag are saved in one update; if reading
         // throws, nothing is written and the next call tries again.
         prefsToAdd.put(EF_OLD_PREFERENCES_IMPORTED, "true");
         this.prefManager.getPreferences(user).update(prefsToAdd);
      }
      catch (BackingStoreException bse)
      {
         getLog().error("Couldn't load old preferences for user (" + user.getUsername() + ")", bse);
      }
   }

   @SuppressWarnings("nls")
   private Node addSessionToken(HttpServletRequest request)
   {
      try
      {
         // The returned token is ignored; only a LicenseException matters, and it turns into a
         // license error node that stops the chain.
         this.licenseManager.getToken(request);
         return null; // OK
      } catch (LicenseException le)
      {
         this.getLog().error(le.getClass().getName() + ": " + le.getMessage());
         this.getLog().debug("Exception details...", le);
         ErrorService es = createErrorService(le.getMessage(), 
               "EF Portal License Error", "license");
         return es.toNode();
      }
   }

   @SuppressWarnings("nls")
   private Node checkRequestAndURI(String uri, HttpServletRequest request,
         Element result)
   {
      Node node = null;
      // The logout flag wins over an empty URI and yields the bare null node without profile tags.
      if ( Boolean.parseBoolean( String.valueOf( request.getAttribute( "LOGOUT_ALREADY_PERFORMED" ) ) ) ) {
    	  this.getLog().warn("Cannot execute service (" + uri + ") since logout has already been performed.");
    	  node = this.nullService.toNode();
      } else if (Utils.isVoid(uri))
      {
         // An empty URI yields the null node, with profile tags unless the request disables them.
         node = createNullNode(request, result);
      }
      return node;
   }

   private Node createNullNode(HttpServletRequest request, Element result)
   {
      Node node = this.nullService.toNode();

      if (shouldAddProfile(request))
      {
         // Here the user is resolved from the request without an agent ID, unlike the execution
         // path.
         addUserProfile(ServerUtils.getUserFrom(request), result);
      }
      return node;
   }

   private void postProcess(HttpServletRequest request, HttpServletResponse response,
         Document document)
   {
      // Without a located post processor, documents go out unchanged.
      if (this.postProcessor != null)
      {
         Map<String,Object> environment = new HashMap<String, Object>();
         environment.put("request", request);
         // "response" is left out on the execute path, where no response is passed.
         if (response != null)
         {
            environment.put("response", response);
         }
         environment.put("repository", this.spoolerRepository);
         environment.put("authentication.manager", this.authenticationManager);
         this.postProcessor.process(document, environment);
      }
   }

   private void addUserProfile(final User user, final Element result)
   {
      Document document = result.getOwnerDocument();

      // Builds ef:profile holding ef:user, ef:login-name and an ef:session-list of ef:session
      // elements.
      Element profile = document.createElementNS(
         "http://www.raldanor.com/2000/RaldaNor",
         "ef:profile");

      result.appendChild(profile);

      // Username is main field and included in this version of EF Portal
      Element elem = document.createElementNS(
         "http://www.raldanor.com/2000/RaldaNor", "ef:user");

      elem.appendChild(document.createTextNode(user.getUsername()));
      profile.appendChild(elem);

      // LoginName is main field and included in this version of EF Portal
      elem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:login-name");
      elem.appendChild(document.createTextNode(user.getLoginName()));

      profile.appendChild(elem);
      Element list = document.createElementNS(
         "http://www.raldanor.com/2000/RaldaNor", 
         "ef:session-list");

      profile.appendChild(list);

      Map<String, SessionValue> map = user.getSessionSettings();

      if (this.getLog().isDebugEnabled())
      {
         this.getLog().debug("session setting size (" + map.size() + ")");
      }

      // Session values whose text is void are left out of the list.
      for (Map.Entry<String, SessionValue> entry : map.entrySet()){
         SessionValue value = entry.getValue();
         String text = value.toString();

         if (!Utils.isVoid(text))
         {
            addObjectToSessionList(document, list, entry.getKey(), value);
         }
      }
   }

   private static void addObjectToSessionList(Document document, Element list,
         String key, SessionValue value)
   {
      Element session = document.createElementNS(
                                                 "http://www.raldanor.com/2000/RaldaNor",
                                                 "ef:session");

      // The value writes its own content into the element; the key becomes the id attribute.
      value.appendTo(session);

      session.setAttribute("id", key);
      list.appendChild(session);
   }

   private String getAuthorityForUri(String uri)
   {
      // A non-void authority on the service wins over the agent's, and either one is passed
      // through Utils.expand.
      ServiceInfo si = this.serviceDefinitionStore.getService(uri);
      if (si != null)
      {
         if (!Utils.isVoid(si.getAuthority()))
         {
            return Utils.expand(si.getAuthority());
         }
      }
      AgentInfo ai = this.serviceDefinitionStore.getAgentInfo(Utils.uriToAgent(uri));
      if (ai != null)
      {
         // A known agent with a void authority gives "" rather than null, so
         // submitAuthenticationService proceeds with an empty authority instead of reporting an
         // invalid URI.
         return Utils.isVoid(ai.getAuthority()) ? "" : Utils.expand(ai.getAuthority());
      }
      return null;
   }
}
