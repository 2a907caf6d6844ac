package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.authorization.eftoken.Token;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.w3c.dom.Node;

/**
 * The scriptlet execution environment.
 * <p/>
 * A scriptlet receives the {@code ScriptletEnvironment} object to access the
 * framework from the environment in which it is executed.
 */

public interface ScriptletEnvironment {

    /**
     * Utility constant for internal use; do not use.
     */
    String SESSION_MAP = "ScriptletEnvironment.SessionMap";

    /**
     * Expand an input string using the current framework environment.
     * <p/>
     * <p>The input string is typically something like a path, containing
     * one or more framework environment variables, like
     * <pre>${EFDATA}/jobs/${ef_id}/logs/out.txt</pre>
     *
     * @param input some input string.
     *
     * @return the input string with any framework environment variable expanded.
     */
    String expand(final String input);

    /**
     * Retrieves the log with the given name.
     * <p/>
     * <p>This is to give a scriptlet the ability to use logging functionality.</p>
     *
     * @param name the requested log hierarchy name.
     *
     * @return the log with the associated name.
     */
    Log getLog(final String name);

    /**
     * Retrieves a map that is scoped to the current service request.
     *
     * @return the service scoped map
     */
    Map<String, Object> getSessionMap();


    /**
     * Obtains the RaldaNor server Environment
     *
     * @return a Properties with the RaldaNor server environment
     */
    Properties getEnvironment();

    /**
     * Retrieves the license status in some working format.
     *
     * @return the license status
     */
    Node getLicenseStatus();

    /**
     * Retrieves the current User access control list in some working format.
     *
     * @return the ACL
     */
    Node getAclStatus();

    /**
     * Invokes a service type, by specifying the payload-data as a map.
     * <p/>
     * <p>The payload <i>is</i> formed by its name-value pairs.</p>
     *
     * @param serviceType      the service type to be invoked.
     * @param uncheckedPayload the corresponding service payload, in form of a map.
     *
     * @return the encoded service response as an object tree.
     */
    Node execute(final String serviceType, final Map<String, ?> uncheckedPayload);

    /**
     * Invokes a service instance, by specifying the payload-data as a map.
     * <p/>
     * <p>The payload <i>is</i> formed by its name-value pairs</p>
     *
     * @param serviceType      the service type of the service to be invoked.
     * @param instanceName     the name of the associated to the instance.
     * @param uncheckedPayload the corresponding service payload, in form of a map.
     *
     * @return the encoded service response as an object tree.
     */
    Node execute(final String serviceType,
                 final String instanceName,
                 final Map<String, ?> uncheckedPayload);

    /**
     * Invokes a service type, by specifying the payload-data as a map, with the given user identity.
     * <p/>
     * <p>This method is equivalent to {@code execute(String,String,Map<String,?>)}, with the given user identity.
     *
     * @param serviceType      the service type of the service to be invoked.
     * @param euid             the effective user identifier used to execute the service type.
     * @param instanceName     the name of the associated to the instance.
     * @param uncheckedPayload the corresponding service payload, in form of a map.
     *
     * @return the encoded service response as an object tree.
     *
     * @throws com.raldanor.acl.UnauthorizedOperationException if the euid user is not allowed to execute the operation
     */
    Node executeAsUser(final String serviceType,
                       final String euid,
                       final String instanceName,
                       final Map<String, ?> uncheckedPayload)
            throws UnauthorizedOperationException;

    /**
     * Schedule the specified service type to be executed, with the specified payload.
     *
     * @param serviceType   the service type to be scheduled
     * @param payload       the payload to be forwarded to the service
     * @param trgDefinition the trigger definition to be scheduled
     *
     * @return the TriggerDetails instance that describes the scheduled trigger
     *
     * @see #schedule(String,String,Map,Trigger)
     */
    TriggerDetails schedule(final String serviceType,
                            final Map<String, ?> payload,
                            final Trigger trgDefinition);

    /**
     * Schedule the specified service type to be executed, with the specified payload.
     *
     * @param serviceType       the service type to be scheduled
     * @param triggerAction     the trigger action
     * @param payload           the payload to be forwarded to the service
     * @param trgDefinition     the trigger definition to be scheduled
     *
     * @return the TriggerDetails instance that describes the schedule action
     *
     * @see #schedule(String,Map,Trigger)
     */
    TriggerDetails schedule(final String serviceType,
                            final String triggerAction,
                            final Map<String, ?> payload,
                            final Trigger trgDefinition);

    /**
     * Retrieve the specified trigger.
     *
     * @param serviceType          the service type of the trigger
     * @param triggerIdentifier    the trigger unique identifier
     *
     * @return the found trigger details instance
     */
    TriggerDetails getTrigger(final String serviceType,
                              final String triggerIdentifier);

    /**
     * Retrieve the specified trigger, either the privately owned or the shared one,
     * depending on the specified argument.
     *
     * @param serviceType          the service type of the trigger
     * @param triggerIdentifier    the trigger unique identifier
     * @param isSharedTrigger      the type of trigger
     *
     * @return the found trigger details instance
     */
    TriggerDetails getTrigger(final String serviceType,
                              final String triggerIdentifier,
                              final boolean isSharedTrigger);

    /**
     * Retrieve a list with all the currently scheduled triggers.
     *
     * @return the found trigger details instances
     */
    List<TriggerDetails> getTriggers();

    /**
     * Retrieves the specified spooler.
     *
     * @param spoolerName the name of the requested spooler.
     *
     * @return the spooler instance that satisfy the query
     */
    SpoolerDetails getSpooler(final String spoolerName);

    /**
     * Retrieves the registered deployed spoolers.
     *
     * @return a list with all the deployed spoolers
     */
    List<SpoolerDetails> getSpoolers();

    /**
     * Retrieves the registered deployed spoolers that satisfy the given query.
     *
     * @param predicate the query to be executed to find spoolers
     *
     * @return a list with all the deployed spoolers that satisfy the query
     */
    List<SpoolerDetails> queryAllSpoolers(final Predicate<SpoolerDetails> predicate);


    /**
     * Retrieves the available deployed spoolers that satisfy the given query.
     *
     * @param predicate the query to be executed to find spoolers
     *
     * @return a list with all the deployed spoolers that satisfy the query
     */
    List<SpoolerDetails> querySpoolers(final Predicate<SpoolerDetails> predicate);

    /**
     * Retrieves the available deployed interactive sessions spoolers.
     *
     * @return a list with all the available deployed interactive sessions spoolers
     */
    List<SpoolerDetails> queryAllInteractiveSessionsSpoolers();

    /**
     * Retrieves the specified service.
     *
     * @param serviceType the name of the requested service.
     * @param instanceName the name of the service instance.
     *
     * @return the service instance that satisfy the given service type
     */
    ServiceDetails getService(final String serviceType,
                              final String instanceName);

    /**
     * Retrieves the services tree.
     *
     * @param serviceType the name of the requested service.
     *
     * @return the <code>ServiceDetails</code> instances that satisfy the given service type
     */
    List<ServiceDetails> getServices(final String serviceType);

    /**
     * Checks if the given service declaration file name is a valid one.
     *
     * @param fileName a service descriptor file name
     *
     * @return true if it is a valid one, otherwise false
     */
    boolean checkSDF(final String fileName);

    /**
     * Retrieves the response properties of the current service response.
     *
     * @return the current service response properties.
     */
    ResponseProperties getResponseProperties();

    /**
     * Retrieves current RaldaNor sessions.
     *
     * @return the list of the current online RaldaNor sessions
     */
    SessionDetailsList getSessions();

    /**
     * Invalidates the specified RaldaNor session.
     *
     * @param sessionId the session identifier to invalidate
     *
     * @return true if the session was correctly invalidated, false otherwise
     */
    boolean invalidateSession(final String sessionId);

    /**
     * Obtains access to the performance information of the local and remote servers.
     *
     * @return the performance object
     */
    Performance getPerformance();

    /**
     * Provides access to the RaldaNor configuration
     *
     * @return the RaldaNor configuration object
     */
    Configuration getConfiguration();

    /**
     * Loads a specific file into the scriptlet environment.
     *
     * <p><i>There are two load modes</i>:
     * <ul>
     * <li><b>{@code NONE}</b></li>
     * <li><b>{@code OVERWRITE}</b></li>
     * </ul>
     *
     * @param fileToLoad the configuration file to be loaded.
     * @param loadMode  the configuration loading mode in use.
     *
     * @throws java.io.FileNotFoundException       if the configuration file is not found.
     * @throws java.io.IOException when an I/O error occurs.
     */
    void loadConf(final File fileToLoad,
                  final LoadMode loadMode)
            throws FileNotFoundException, IOException;

    /**
     * Loads the RaldaNor configuration of the specified plugin into the current
     * RaldaNor Configuration instance.
     *
     * @param pluginName  the plugin name associated to the configuration file to be loaded.
     * @param loadMode    the configuration loading mode in use.
     */
    void loadPluginConf(final String pluginName,
                        final LoadMode loadMode);

    /**
     * Checks if the specified user is authorized to perform the specified
     * action to the given resource.
     *
     * @param resource the resource path on the repository.
     * @param user     the user name
     * @param action   the action to be performed
     * @param priority the authorization rule priority
     *
     * @return true if authorized, otherwise false
     */
    boolean checkAuthorization(final String resource,
                               final String user,
                               final AclAction action,
                               final AclPriority priority);

    /**
     * Creates a token with the specified data
     *
     * @param dataMap  the data to be used as token contents
     *
     * @return the new token
     */
    Token createToken(final Properties dataMap);


    /**
     * Checks if the specified spooler is an interactive session spooler.
     *
     * @param spooler the spooler to check against
     *
     * @return true if it is an interactive session spooler, otherwise false
     */
    boolean isInteractiveSessionSpooler(final SpoolerDetails spooler);

    /**
     * Checks if the specified spooler is an interactive session spooler.
     *
     * @param serviceType the spooler identifier
     *
     * @return true if it is an interactive session spooler, otherwise false
     */
    boolean isInteractiveSessionSpooler(final String serviceType);


    /**
     * Used by loadConf and loadPluginConf. This type and AclAction and AclPriority are named in
     * the class loader's allowed list so plugin code can load them. Any new com.raldanor type
     * exposed through this interface needs the same entry, or plugins get ClassNotFoundException.
     */
    enum LoadMode {
        NONE,
        OVERWRITE
    }

    /**
     * Constant names are lowercase. name() and valueOf use exactly these spellings, so renaming
     * one changes the strings scripts use.
     */
    enum AclAction {
        read,
        write,
        execute,
        all
    }

    /**
     * Spellings matter here too, as with AclAction.
     */
    enum AclPriority {
        allow,
        deny
    }
}
