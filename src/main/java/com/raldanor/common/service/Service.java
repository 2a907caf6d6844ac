package com.raldanor.common.service;

import com.raldanor.common.User;

import java.io.Serializable;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * All the information to perform a service execution. This is the common
 * information necessary to perform a command execution through the Service
 * Processor.
 * 
 * 
 */

/*
 * In order not to have to pass around many arguments from the server down to
 * the agent, we store common attributes in the environment that is
 * automatically passed. We describe these attributes here, as they will be
 * available to the processor, when executed.
 */
public interface Service extends Serializable {
    /**
     * This environment variable is used to pass the command specified on the
     * browser invocation, so that it will be available for example to the job
     * template as ${command} variable value.
     */
    public static final String COMMAND = "COMMAND";

    /**
     * This environment variable is used to pass command type specified in the
     * 'id' attribute for the 'run' element in the respective SDF file.
     */
    public static final String COMMAND_TYPE = "COMMAND_TYPE";

    /**
     * This environment variable is used to pass "context" (name of the app
     * container, e.g. "raldanor" or "mobile").
     */
    public static final String EF_CONTEXT = "EF_CONTEXT";

    /** Use EF_CONTEXT instead. */
    @Deprecated
    public static final String CONTEXT = EF_CONTEXT;

    /*
     * Standard CGI environment variables.
     */
    /**
     * Information about the current agent:
     * http://<server_name>:<server_port>. Similar to CGI "REQUEST_URL"
     * environment variable
     */
    public static final String REQUEST_URL = "REQUEST_URL";

    /** The server name */
    public static final String SERVER_NAME = "SERVER_NAME";

    /** The server port */
    public static final String SERVER_PORT = "SERVER_PORT";

    /** The path translated. */
    public static final String PATH_TRANSLATED = "PATH_TRANSLATED";

    /** The query string. */
    public static final String QUERY_STRING = "QUERY_STRING";

    /**
     * Information about the browser:
     * http://<server_name>:<server_port>/<context>/servlet/<servlet_name>. Similar
     * to CGI "HTTP_REFERER" environment variable
     */
    public static final String HTTP_REFERER = "HTTP_REFERER";

    /** Name:IP of the browser host */
    public static final String REMOTE_HOST = "REMOTE_HOST";

    /** IP of the browser host */
    public static final String REMOTE_ADDR = "REMOTE_ADDR";

    /** Actual value of ${current.path}, a relative path from ${user.home} */
    public static final String CURRENT_PATH = "CURRENT_PATH";

    /**
     * Name of the current agent. This gives also the root of fixed workingDir
     * in sdf
     */
    public static final String EF_AGENT = "EF_AGENT";

    /**
     * Service ID (e.g. com.raldanor.services.POP_1.ps)
     * 
     */
    public static final String EF_SERVICE_ID = "EF_SERVICE_ID";

    /**
     * Service Name (e.g. POP 1)
     */
    public static final String EF_SERVICE_NAME = "EF_SERVICE_NAME";

    /**
     * Session ID.
     */
    public static final String EF_SESSION = "EF_SESSION";

    /**
     * Unique User Name.
     */
    public static final String EF_USER = "EF_USER";

    /**
     * User Login Name.
     */
    public static final String EF_LOGIN_NAME = "EF_LOGIN_NAME";

    /**
     * Model URI (e.g. //com.raldanor.files/model)
     */
    public static final String EF_SPOOLER_URI = "EF_SPOOLER_URI";

    /** Spooler name. */
    public static final String EF_SPOOLER_NAME = "EF_SPOOLER_NAME";

    /** Spooler owner. */
    public static final String EF_SPOOLER_OWNER = "EF_SPOOLER_OWNER";

    /** Guest user. */
    public static final String EF_USER_IS_GUEST = "EF_USER_IS_GUEST";

    /** Guest user attribute. */
    public static final String EF_USER_SPOOLER_GUEST_ATTR_PREFIX = "EF_USER_SPOOLER_GUEST_ATTR_";

    /**
     * The key under which the spooler used by this service is stored
     */
    public static final String EF_SPOOLER = "EF_SPOOLER";

    /**
     * If set to true this flag enables spooler reuse for guest services
     */
    public static final String EF_REUSE_SPOOLER = "EF_REUSE_SPOOLER";

    /**
     * If set to true this flag enables guest reaper to reset the spooler ttl
     */
    public static final String EF_RESET_SPOOLER_TTL = "EF_RESET_SPOOLER_TTL";

    /**
     * If set to true this flag identifies a REST request
     */
    public static final String EF_REST_REQUEST = "EF_REST_REQUEST";

    /**
     * If set to true this flag identifies a CallService request
     */
    public static final String EF_CALLSERVICE_REQUEST = "EF_CALLSERVICE_REQUEST";

    /**
     * If set to true run the EF action with the EF privileged os account
     * instead of the user account described in the authority
     */
    public static final String EF_RUN_OS_ACTION_AS_USER = "EF_RUN_OS_ACTION_AS_USER";

    /**
     * If set to true this flag identifies a scheduled request
     */
    public static final String EF_SCHEDULED_REQUEST = "EF_SCHEDULED_REQUEST";

    /**
     * It is used to indicate the task identifier in the execution context.
     */
    public static final String EF_TRIGGER_ID = "EF_TRIGGER_ID";

    /**
     * It is used to indicate task group identifier in the execution context.
     */
    public static final String EF_TRIGGER_GROUP = "EF_TRIGGER_GROUP";

    /**
     * Number of times the current trigger has been fired.
     */
    public static final String EF_TRIGGER_TIMES_FIRED = "EF_TRIGGER_TIMES_FIRED";

    /**
     * It is used to indicate that the task has been created by ef.portal
     * (system). This info is used for example to disallow the user the option
     * to cancel the task or modify the task settings through the portal.
     */
    public static final String EF_TRIGGER_IS_SYSTEM = "EF_TRIGGER_IS_SYSTEM";

    /**
     * It is used to indicate the previous time the current trigger has been
     * activated.
     */
    public static final String EF_TRIGGER_PREVIOUS_RUN_TIME = "EF_TRIGGER_PREVIOUS_RUN_TIME";

    /**
     * It is used to indicate the current time the current trigger has been
     * activated.
     */
    public static final String EF_TRIGGER_CURRENT_RUN_TIME = "EF_TRIGGER_CURRENT_RUN_TIME";

    /**
     * If set to true we logout the user if this is a web service inside a
     * session and we get session timeout exception for this service
     */
    public static final String EF_LOGOUT_ON_SESSION_TIMEOUT = "EF_LOGOUT_ON_SESSION_TIMEOUT";

    /**
     * It is used to instruct the EFAgent to download locally a file using RMI
     * from RMIServer.
     */
    public static final String EF_DOWNLOAD_URL = "EF_DOWNLOAD_URL";

    /**
     * It is used to store the client address.
     */
    public static final String EF_RMI_CLIENT_HOST = "EF_RMI_CLIENT_HOST";

    /**
     * Identifies if the current run is taking place on the target host (i.e. on
     * the agent side) or not (i.e. on the frontend side)
     * 
     */
    public static final String ON_AGENT_SIDE = "ON_AGENT_SIDE";

    /**
     * Identifies is the service should be executed by the EF user instead of
     * the authority.
     * 
     */
    public static final String OWNERSHIP_CHANGED = "OWNERSHIP_CHANGED";

    /**
     * Identifies is the service owns spooler.
     * 
     */
    public static final String OWNS_SPOOLER = "OWNS_SPOOLER";

    /**
     * Identifies if the ownership of the file in ourput should not be changed
     */
    public static final String AVOID_CHANGE_OWNERSHIP = "AVOID_CHANGE_OWNERSHIP";

    /**
     * Identifies if the execution of chmod is to be avoided.
     */
    public static final String AVOID_CHMOD = "AVOID_CHMOD";

    /**
     * If false, this service is not emitting output and processors must consume
     * the output itself. Default is true.
     */
    public static final String EF_EMIT_OUTPUT = "EF_EMIT_OUTPUT";

    /**
     * No TTL by default.
     */
    public static final long DEFAULT_TIME_TO_LIVE = 0;

    /**
     * Output content type.
     */
    public static final String TEXT_XML_OUTPUT_TYPE = "text/xml";

    /**
     * Output content type for html text
     */
    public static final String TEXT_HTML_OUTPUT_TYPE = "text/html";

    /**
     * Output content type for plain text
     */
    public static final String TEXT_PLAIN_OUTPUT_TYPE = "text/plain";

    /**
     * Identifies the browser name
     */
    public static final String EF_BROWSER_NAME = "EF_BROWSER_NAME";

    /**
     * Identifies the browser version
     */
    public static final String EF_BROWSER_VERSION = "EF_BROWSER_VERSION";

    /**
     * Contain a list of enterprise servers available for the user
     */
    public static final String EF_ENTERPRISE_SERVERS = "EF_ENTERPRISE_SERVERS";

    /** Unix line sepoarator. */
    public static final String LF = "\n";

    /**
     * Unique id.
     */
    public static final String UNIQUE_ID = "unique_id";

    /**
     * The key under which the desired output mode is stored.
     */
    public static final String EF_OUTPUT_MODE = "EF_OUTPUT_MODE";

    /**
     * The initial/last delimiter: Note that currently in ef:output we do not
     * escape the contents of the string, so it is not usable in XML DOM
     */
    public static final String EF_OUTPUT = "ef:output";

    /**
     * The error delimiter.
     */
    public static final String EF_ERROR = "ef:error";

    /**
     * The login delimiter.
     */
    public static final String EF_LOGIN = "ef:login";

    /**
     * Answer the executionContext URI. Will return null when it is being
     * executed on the agent side.
     * 
     * @return the service URI
     */
    String URI();

    /**
     * Access to the user that has triggered the invocation.
     * 
     * @return the invocation user
     */
    public User getUser();

    /**
     * Allows to store an environment key/value pair.
     * 
     * @param key
     *            environment variable key
     * @param value
     *            environment variable value
     * @throws IllegalArgumentException
     *             when the key is not an environment method.
     */
    void setEnv(String key, String value);

    /**
     * Answer the environment variables associated with the current Execution
     * context.
     * 
     * @return the environment variables set
     */
    Properties getEnv();

    /**
     * Answer a string representing the property associated with the environment
     * variable key.
     * 
     * @param name
     *            name of the environment variable
     * @return environment value, null otherwise.
     */
    String getProperty(String name);

    /**
     * Access to the Spooler item associated with this service. Cannot be null
     * 
     * @return returns the spooler item
     */
    Spooler getSpooler();

    /**
     * Answer true if the spooler can be reused
     * 
     * @return true if the spooler can be reused
     */
    boolean isReusable();

    /**
     * Mark the spooler as reusable.
     * 
     * @param reusable
     *            reuse the current spooler
     */
    void setReusable(boolean reusable);

    /**
     * Update the current service, using the terminated process value.
     * 
     * @param process
     *            the terminated process.
     */
    void update(Process process);

    /**
     * Creates a node out of its values.
     * 
     * @return a node containing transient attributes set by previous service
     *         executions
     */
    Node toNode();

    /**
     * Answer true if there was an error during the execution of the service.
     * 
     * @return true if there was an error in the service
     */
    boolean hasErrors();

    /**
     * Answer a string describing the error that happened during the execution
     * of the service. Returns null if no error occurred.
     * 
     * @return the error message that occurred, null otherwise
     */
    String getErrorMessage();

    /**
     * Set an object argument for generic use, associated with the string key.
     * 
     * @param key
     *            the attribute key
     * @param value
     *            the attribute value
     */
    void setAttribute(String key, Object value);

    /**
     * Answer the value associated with the key argument. Return null if the
     * attribute is not stored.
     * 
     * @return the attribute value matching the key argument
     * @param key
     *            the attribute key
     */
    Object getAttribute(String key);

    /**
     * Remove the object associated with the key from the current attribute
     * context.
     * 
     * @param key
     *            the attribute key
     */
    void removeAttribute(String key);

    /**
     * Answer true if an attribute is already stored in the current context. The
     * attribute value can be null.
     * 
     * @return true if the attribute (value can be null) is stored
     * @param key
     *            the attribute key
     */
    boolean hasAttribute(String key);

    /**
     * Answer true, if the service on the backend side wants the start
     * delimiter, false otherwise
     * 
     * @return true, if the service on the backend side wants the start
     *         delimiter, false otherwise
     */
    boolean wantsStartDelimiter();

    /**
     * When true the service wants the start delimiter on the backend side, when
     * false the agent does not print the start delimiter
     * 
     * @param value
     *            the value for the start delimiter
     */
    void setWantsStartDelimiter(boolean value);

    /**
     * Answer true, if the service on the backend side wants the end delimiter,
     * false otherwise
     * 
     * @return true, if the service on the backend side wants the end delimiter,
     *         false otherwise
     */
    boolean wantsEndDelimiter();

    /**
     * When true the service wants the end delimiter on the backend side, when
     * false the agent does not print the end delimiter
     * 
     * @param value
     *            the value for the end delimiter
     */
    void setWantsEndDelimiter(boolean value);
}
