/*
 * Exposes the `/vdi` REST endpoints that list, inspect, close and connect to interactive sessions,
 * with each exchanging JSON. Every endpoint follows the same path. It checks its query parameters,
 * copies them into a `String[]`-valued map, and sets the current request's translated path to an
 * XML service file. It then runs a named service in that file through an anonymous
 * `AbstractResponseBuilder` whose `buildEntity` turns the resulting XML node into a payload.
 * `connect` reuses `sessionInfo` to read the session's remote type before it picks a
 * file-generating service. The static helpers keep the remote-type rules in one place so they can
 * be tested alone.
 */
package com.raldanor.rest.vdi;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestError;
import com.raldanor.rest.RestHttpServletRequest;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;
import com.google.common.annotations.VisibleForTesting;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.info.Contact;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * The OpenAPI and security annotations describe the whole generated API document, not just this
 * resource: one bearer scheme named `eftoken` is declared and required for every operation. The
 * JAX-RS annotations below root the class at `/vdi` and make its methods consume and produce JSON.
 */
@OpenAPIDefinition(
    info = @Info(
        title = "EF Portal REST API",
        contact = @Contact(
            name = "Example Vendor",
            url = "https://www.vendor.example/",
            email = "info@vendor.example"
        ),
        version = "1.0",
        description = """
        # Introduction to EF Portal REST API
        
        Welcome to the documentation for the EF Portal REST API, which provides powerful endpoints to manage `GRID`, `MONITOR`, `VDI`, and `SYSTEM` operations.
        
        This comprehensive guide will help you navigate and utilize our API effectively.
        ## Access Methods
        
        You can interact with the EF Portal through two primary methods:\s
        1. **Web UI**: <a href="swagger.html" target="_blank">Swagger UI</a> to submit commands. **ReDoc** is for documentation purposes.\s
        1. **Command Line Interface**: A Python-based client for programmatic access.
        - <a href="https://pypi.org/project/efpclient/" target="_blank">EF Portal Client</a> hosted on `PyPi.org`.
        
        Both the Web UI and Python client support all API endpoints described in this documentation.
        ## API Structure
        
        Our API is organized into three distinct categories for easy navigation and use:
        
        1. **Grid**: Manage hosts, queues, jobs, and clusters.
        1. **Monitor**: Access user information and manage licenses (admin-only operations).
        1. **System**: Handle services, spoolers, and file operations.
        1. **Vdi**: Manage interactive sessions.
        
        ## Key Operations
        
        ### Grid Operations
        
        - Host and queue management
        - Job control (find, list, delete, resume, suspend)
        - Cluster information
        
        ### Monitor Operations (**_Admin Only_**)
        
        - User session management
        - License control and usage monitoring
        
        ### System Operations
        
        - Service management (list, describe, submit)
        - Spooler control (list, delete)
        - File handling (list, upload)
        
        ### Vdi Operations
        
        - Session management (list)
        - Session control (info, delete)
        - Session connection (connect)
        
        ## OpenAPI Version
        
        You can find the version of OpenAPI spec from the `version` object
        
        ```yaml
        openapi: 3.0.1
          info:
          version: '1.0'
          title: EF Portal REST API
          ... \s
        ```
        
        ## Authentication
         \s
        The EF Portal REST API uses **token-based** authentication:
        
        - **EF Token**: Your personal access token for API authentication.
        
        ## Getting Started
        To begin using the API, ensure you have your EF Token ready. Refer to the specific endpoint documentation for detailed usage instructions and examples.
        """,
        extensions = @Extension(
            name = "logo",
            properties = {
                @ExtensionProperty(
                    name = "url",
                    value = "../../images/logo-ef180x53-blue.png"
                ),
                @ExtensionProperty(
                    name = "href",
                    value = "../../"
                ),
                @ExtensionProperty(
                    name = "altText",
                    value = "EF Portal Logo"
                )
            }
        )
    ),
    tags = {
        @Tag(
            name = "eftoken",
            description = 
            """
            Your personal access token is used for authentication when using the EF Portal REST API.
            
            Find your personal access token in your <a href="../../eftoken/" target="_blank">EF Portal token management</a> page."""
        )
    },
    externalDocs = @ExternalDocumentation(
        description = "Find out more",
        url = "https://www.vendor.example/support-kb-qa/"
    ),
    security = @SecurityRequirement(name = "eftoken")
)
@SecurityScheme(
    name = "eftoken",
    type = SecuritySchemeType.HTTP,
    scheme = "bearer",
    bearerFormat = "EF Portal personal access token",
    description = 
    """
    Your personal access token is used for authentication when using the EF Portal REST API.
    
    Find your personal access token in your <a href="../../eftoken/" target="_blank">EF Portal token management</a> page."""
)
@Path("/vdi")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class VdiService {

    //@Parameter is an OpenAPI annotation to define a parameter in the API documentation
    //@QueryParam maps the same parameter to a request
    @Operation(
        summary = "Retrieves a list of interactive sessions owned by the authenticated user.",
        description = 
            """
            **List My Interactive Session Details**
            
            This endpoint performs a GET operation to retrieve a list of interactive sessions owned by the authenticated user.
            
            It supports flexible filtering and search capabilities via two query parameters: `filter` and `query`.
            
            Both parameters are optional and can be used independently or together.
            
            **How to Use Filters**
            
            Filters are used to access attributes belonging to an interactive session.
            
            You could filter on creation date using this formula: ```creation-time ~= '^${formatted_date}.*'``` where the variable `formatted_date` is created like this:
            
            ```python
            today = date.today()
            formatted_date = today.strftime("%Y-%m-%d")
            ```
            
            **How to Use Queries**
            
            Queries are used to access metadata stored in the spooler backing your interactive session.
            
            This is how EF portal queries sessions that are active
            
            ```bash
            metadata.INTERACTIVE_SESSION_STATUS != 'Failed' and metadata.INTERACTIVE_SESSION_STATUS != 'Closed'
            ```
            """
        ,
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Returns a list of interactive sessions belonging to the user. If no sessions are detected, the list will be empty.",
                content = {
                    @Content(
                        array = @ArraySchema(schema = @Schema(implementation = InteractiveSession.class))
                    )
                }
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying VDI provider gave an error.",
                content = {
                    @Content(
                        schema = @Schema(implementation = RestError.class)
                    )
                }
            )
        }
    )
    @GET
    @Path("/sessions")
    public Response sessions(
        @Parameter(
            description = "Filters used to find sessions."
        )
        @QueryParam("filter") String filter,
        @Parameter(
            description = "Query used to find sessions."
        )
        @QueryParam("query") String query) {

        // Entry of `sessions`, the caller's own session list; null or blank parameters are logged
        // as they arrive, before filtering.
        RestUtils.log().debug(String.format("Parameters: filter '%s', query '%s'", filter, query));

        // Create and initialize a map to hold the parameters
        Map<String, String[]> parameters = new HashMap<>();

        // Add each query parameter only if its value is not blank
        if (StringUtils.isNotBlank(filter)) {
            // `isNotBlank` rejects null, empty and whitespace-only values, so for example filter
            // `"  "` with query `"x"` yields a map holding only the `query` key, and the service
            // sees no filter at all.
            parameters.put("filter", new String[] { filter });
        }
        if (StringUtils.isNotBlank(query)) {
            // Each value is wrapped in a one-element array to match the `Map<String, String[]>`
            // shape of servlet request parameters.
            parameters.put("query", new String[] { query });
        }

        // Set the path to the XML file
        ((RestHttpServletRequest) ContextUtils.getContext().getRequest()).setPathTranslated(
            Utils.expand("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml"));

        // Call the PSF (Portal Service Framework) with the relevant file and parameters
        return new AbstractResponseBuilder() {

            // The override turns the XML node produced by the `rest.list.sessions.data` service
            // into the list that becomes the JSON body.
            @Override
            protected Object buildEntity(Node result) {

                // The guard skips serialising the whole node to a string when debug logging is
                // off.
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("User sessions:\n%s", RestUtils.safeNodeToString(result)));
                }
                // Convert XML to the List of interactive sessions
                return InteractiveSession.asList(result);
            }
            // Pass the parameters to the build method
        }.build(
            // The link to the psf file
            "${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml",
            //This service is stored and routed through com.efportal.rest
            "//com.efportal.rest/rest.list.sessions.data",
            parameters);
    }

    // Admin-only variant of `sessions`. It runs the same filter and query handling against the
    // `rest.list.all.sessions.data` service, but only after an admin read check, and it answers
    // 401 when that check fails.
    @Operation(
        summary = "Retrieves a list of all interactive sessions currently running on the system.",
        description =
        """
        **All Interactive Sessions Details**
        
        This endpoint performs a GET operation to retrieve a list of all interactive sessions currently running on the system.
        
        It supports flexible filtering and search capabilities via two query parameters: `filter` and `query`.
        
        Both parameters are optional and can be used independently or together.
        
        **How to Use Filters**
        
        Filters are used to access attributes belonging to an interactive session.
        
        You could filter on creation date using this formula: ```creation-time ~= '^${formatted_date}.*'``` where the variable `formatted_date` is created like this:
        
        ```python
        today = date.today()
        formatted_date = today.strftime("%Y-%m-%d")
        ```
        
        **How to Use Queries**
        
        Queries are used to access metadata stored in the spooler backing your interactive session.
        
        This is how EF portal queries sessions that are active
        
        ```bash
        metadata.INTERACTIVE_SESSION_STATUS != 'Failed' and metadata.INTERACTIVE_SESSION_STATUS != 'Closed'
        ```
        """
        ,
        extensions = @Extension(
            properties = @ExtensionProperty(
                name = "x-badges",
                value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN ONLY\",\"color\":\"red\"}]",
                parseValue = true
            )
        ),
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Returns a list of all interactive sessions running on the system. If no sessions are detected, the list will be empty.",
                content = {
                    @Content(
                        array = @ArraySchema(schema = @Schema(implementation = InteractiveSession.class))
                    )
                }
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying VDI provider gave an error.",
                content = {
                    @Content(
                        schema = @Schema(implementation = RestError.class)
                    )
                }
            ),
            @ApiResponse(
                responseCode = "401",
                description = "An unauthorized request because you do not have admin privileges.",
                content = { 
                    @Content(
                        schema = @Schema(implementation = RestError.class)
                    ) 
                }
            )
        }
    )
    @GET
    @Path("/sessions/all")
    public Response allSessions(
        @Parameter(
            description = "Filters used to find sessions."
        )
        @QueryParam("filter") String filter,
        @Parameter(
            description = "Query used to find sessions."
        )
        @QueryParam("query") String query) {

        // The `try` spans the whole body, so an `UnauthorizedOperationException` raised anywhere
        // in it, not only by the check, ends in the same 401 response.
        try {
            // The check runs first so that a non-admin caller never reaches the request-path
            // change or the service call.
            AuthorizationChecks.checkAdminAuthorization(ContextUtils.getContext().getUser(),
                ScriptletEnvironment.AclAction.read);

            // Create and initialize a map to hold the parameters
            Map<String, String[]> parameters = new HashMap<>();

            // Add each query parameter only if its value is not blank
            if (StringUtils.isNotBlank(filter)) {
                parameters.put("filter", new String[] { filter });
            }
            if (StringUtils.isNotBlank(query)) {
                parameters.put("query", new String[] { query });
            }

            // Set the path to the XML file
            ((RestHttpServletRequest) ContextUtils.getContext().getRequest()).setPathTranslated(
                Utils.expand("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml"));

            // Call the PSF (Portal Service Framework) with the relevant file and parameters
            return new AbstractResponseBuilder() {

                @Override
                protected Object buildEntity(Node result) {

                    if (RestUtils.log().isDebugEnabled()) {
                        RestUtils.log().debug(String.format("All sessions:\n%s", RestUtils.safeNodeToString(result)));
                    }
                    // Convert XML to the List of interactive sessions
                    return InteractiveSession.asList(result);
                }
                // Pass the parameters to the build method
            }.build(
                // The link to the psf file
                "${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml",
                //This service is stored and routed through com.efportal.rest
                "//com.efportal.rest/rest.list.all.sessions.data",
                parameters);
        }
        catch (UnauthorizedOperationException e) {
            // The log line names the user from the current context and keeps the exception's stack
            // trace.
            RestUtils.log().error(String.format("User %s is not authorized to list all sessions running on the system",
                ContextUtils.getContext().getUser()), e);
            // The error is built with status `UNAUTHORIZED` (401), matching the documented 401
            // response.
            return RestUtils.newErrorResponse("users", "Unauthorized to list all sessions running on the system", "VDI Error",
                Response.Status.UNAUTHORIZED);
        }
    }

    // Returns the connection details of one session as a `Connection` entity. Blank input gives a
    // missing-parameter response, and other failures follow whatever the builder returns.
    // `connect` calls this method directly and depends on its OK response carrying the
    // `Connection` object produced in `buildEntity`.
    @Operation(
        summary = "Retrieves detailed connection information about an interactive session by specifying its unique URI.",
        description = "**Find Interactive Sessions Details**"
                + "<br/><br/>"
                + "This endpoint performs a GET operation to retrieve connection details about a specific interactive "
                + "session using its unique URI.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Returns the connection details of the requested session.",
                content = @Content(schema = @Schema(implementation = Connection.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying session cannot be found or a required parameter is missing.",
                content = @Content(schema = @Schema(implementation = RestError.class))
            )
        })
    @GET
    @Path("/sessions/info")
    public Response sessionInfo(
        @Parameter(description = "Session to look for.", required = true) @QueryParam("uri") String uri) {

        // Null, empty and whitespace-only URIs all stop here, before any request state is changed.
        if (StringUtils.isBlank(uri)) {
            return RestUtils.newMissingParameterResponse("VDI Service", "uri");
        }

        // Create and initialize a map to hold the parameters
        Map<String, String[]> parameters = new HashMap<>();
        // This service takes the URI under the singular key `sessionUri`; `closeSession` uses a
        // different key for its own service, so keep each key tied to the service it feeds.
        parameters.put("sessionUri", new String[] { uri });

        // Set the path to the XML file
        ((RestHttpServletRequest) ContextUtils.getContext().getRequest()).setPathTranslated(
            Utils.expand("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml"));

        // Call the PSF (Portal Service Framework) with the relevant file and parameters
        return new AbstractResponseBuilder() {

            // Hook that turns the `rest.connection.data` result into the response payload.
            @Override
            protected Object buildEntity(Node result) {

                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("Session info:\n%s", RestUtils.safeNodeToString(result)));
                }
                // `connect` casts the entity of an OK response back to `Connection`, so this
                // return type must stay `Connection`.
                return Connection.of(result);
            }
            // Pass the parameters to the build method
        }.build(
            // The link to the psf file
            "${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml",
            "//com.efportal.rest/rest.connection.data",
            parameters);
    }

    // Closes one session through the interactive service file rather than the REST one. On success
    // the reply is a fixed confirmation message, whatever the service returned.
    @Operation(
        summary = "Closes a session by specifying its unique URI.",
        description = "**Close Session Details**"
                + "<br/><br/>"
                + "This endpoint performs a DELETE operation to close a session identified by its unique URI.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Indicates the session was successfully closed.",
                content = @Content(schema = @Schema(implementation = RestResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying session cannot be closed or a required parameter is missing.",
                content = @Content(schema = @Schema(implementation = RestError.class))
            )
        })
    @DELETE
    @Path("/sessions")
    public Response closeSession(
        @Parameter(description = "Session to close.", required = true) @QueryParam("uri") String uri) {
        // Same blank-URI guard as `sessionInfo`: null, empty or whitespace-only gives a
        // missing-parameter response.
        if (StringUtils.isBlank(uri)) {
            return RestUtils.newMissingParameterResponse("VDI Service", "uri");
        }

        // Create and initialize a map to hold the parameters
        Map<String, String[]> parameters = new HashMap<>();
        // The plural key `sessionUris` is the name the `close.sessions` service receives; a single
        // URI is sent as a one-element array.
        parameters.put("sessionUris", new String[] { uri });

        // Set the path to the interactive XML file
        ((RestHttpServletRequest) ContextUtils.getContext().getRequest()).setPathTranslated(
            Utils.expand("${EF_ROOT}/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml"));

        // Call the PSF (Portal Service Framework) with the relevant file and parameters
        return new AbstractResponseBuilder() {

            // The result node is only logged; it does not shape the reply.
            @Override
            protected Object buildEntity(Node result) {

                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("Close session:\n%s", RestUtils.safeNodeToString(result)));
                }
                // The same success body is returned for every call that reaches this hook, so
                // callers cannot tell from it which session was closed.
                return new RestResponse("VDI Service", "Session closed successfully.");
            }
            // Pass the parameters to the build method
        }.build(
            // The link to the psf file
            "${EF_ROOT}/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml",
            "//com.raldanor.interactive/close.sessions",
            parameters);
    }

    // Builds a way for the caller to connect to a running session. `BROWSER` returns the session's
    // connection URL and is allowed only for the `dcv2` and `dcv2sm` remotes. Any other type
    // generates a session file through the interactive service, which is allowed for those remotes
    // and for `vnc`. Unsupported pairs get a 400 error, and failures from the session lookup are
    // passed through unchanged.
    @Operation(
        summary = "Allows you to connect to a running session.",
        description = "**Connect to Session Details**"
                + "<br/><br/>"
                + "This endpoint allows you to connect to a running session identified by its unique URI."
                + "<br/><br/>"
                + "The `ConnectionType` parameter must be one of:"
                + "<br/><br/>"
                + "- `BROWSER`: Then a URL to the session is returned."
                + "<br/><br/>"
                + "- `FILE`: Then the contents are returned to be stored locally."
                + "<br/><br/>"
                + "`BROWSER` is supported only for DCV sessions, `FILE` for DCV and VNC sessions.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "A URL if ConnectionType is BROWSER otherwise FILE contents to store locally.",
                content = @Content(schema = @Schema(implementation = String.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying session cannot be found, a required parameter is missing, or the connection type is not supported for the session remote.",
                content = @Content(schema = @Schema(implementation = RestError.class))
            )
        })
    @POST
    @Path("/sessions")
    public Response connect(@Parameter(description = "Session to connect to.", required = true) @QueryParam("uri") String uri,
        @Parameter(description = "Type of connection, one of BROWSER or FILE.", required = true)
        @QueryParam("type") ConnectionType type) {

        // Both parameters are checked before any lookup, the URI first, so a request missing both
        // reports only `uri`.
        if (StringUtils.isBlank(uri)) {
            return RestUtils.newMissingParameterResponse("VDI Service", "uri");
        }
        // `type` is an enum query parameter, so an absent value arrives as null and is reported as
        // a missing parameter here.
        if (type == null) {
            return RestUtils.newMissingParameterResponse("VDI Service", "type");
        }

        //Get the info about this session
        Response response = sessionInfo(uri);
        // Only a 200 from the lookup goes on; any other status, such as the 400 for an unknown
        // session, falls through to the final `return response` as it came.
        if (response.getStatus() == Response.Status.OK.getStatusCode()) {

            // The cast relies on `sessionInfo`'s `buildEntity` returning a `Connection` for OK
            // responses.
            Connection connection = (Connection) response.getEntity();
            String remote = connection.getRemote();

            // Any type other than `BROWSER` skips this branch and takes the file path below.
            if (type == ConnectionType.BROWSER) {
                // Example: remote `vnc` with type `BROWSER` fails this check and returns 400 with
                // the message "Connection type BROWSER is not supported for 'vnc' sessions".
                if (!isDcvRemote(remote)) {
                    return unsupportedConnectionType(type, remote);
                }

                //A URL to connect the browser to
                return Response.ok(new ConnectionData().setConnection(connection.getConnectionURL())).build();
            }

            // The service name depends only on the remote. `dcv2` and `dcv2sm` map to
            // `generate.dcv2file`, `vnc` maps to `generate.vncfile`, and anything else maps to
            // null.
            String fileUri = connectFileUriFor(remote);
            // A null service name means the remote has no file form, such as a null or unlisted
            // remote, so the result is a 400 rather than a service call.
            if (fileUri == null) {
                return unsupportedConnectionType(type, remote);
            }

            //Parameters for generating the session file
            Map<String, String[]> parameters = connectFileParameters(connection);

            // Set the path to the interactive XML file
            ((RestHttpServletRequest) ContextUtils.getContext().getRequest()).setPathTranslated(
                Utils.expand("${EF_ROOT}/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml"));

            // Call the PSF (Portal Service Framework) with the relevant file and parameters
            return new AbstractResponseBuilder() {

                // `remote` is captured from the enclosing method only to label the debug log.
                @Override
                protected Object buildEntity(Node result) {

                    if (RestUtils.log().isDebugEnabled()) {
                        RestUtils.log().debug(String.format("Connect %s file:\n%s", remote, RestUtils.safeNodeToString(result)));
                    }
                    // The whole result node is serialised to text and returned as the connection
                    // contents the caller stores locally, not as a URL.
                    return new ConnectionData().setConnection(RestUtils.safeNodeToString(result));
                }
                //Pass the parameters
            }.build(
                // The link to the psf file
                "${EF_ROOT}/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml",
                fileUri,
                parameters);

        }

        // Reached only when the session lookup did not return 200, so the caller sees that
        // lookup's error unchanged.
        return response;
    }

    /**
     * Checks whether the remote is a DCV one.
     * @param remote the type of session remote
     * @return true if the remote is dcv2 or dcv2sm
     */
    static boolean isDcvRemote(String remote) {
        // The match is exact and case-sensitive, and a null remote gives false because
        // `equals(null)` is false; for example `"DCV2"` or `"dcv"` is not treated as a DCV remote.
        return "dcv2".equals(remote) || "dcv2sm".equals(remote);
    }

    /**
     * Determine URI to connect to a session file for a given remote type.
     * @param remote the type of session remote
     * @return URI to connect to the remote, null if none
     */
    @VisibleForTesting
    static String connectFileUriFor(String remote) {
        // The DCV check comes first, so both DCV remote names share one file-generating service.
        if (isDcvRemote(remote)) {
            return "//com.raldanor.interactive/generate.dcv2file";
        } else if ("vnc".equals(remote)) {
            return "//com.raldanor.interactive/generate.vncfile";
        }
        // Null is the signal `connect` uses to reject the file type for this remote.
        return null;
    }

    /**
     * Generate parameters to connect to a session file.
     * @param connection the connection data
     * @return XML PSF service request parameters for connecting to a session
     */
    @VisibleForTesting
    static Map<String, String[]> connectFileParameters(Connection connection) {
        // A fresh map is built per call, so the result can be filled and passed to the builder
        // without touching shared state.
        Map<String, String[]> parameters = new HashMap<>();
        // `basename` carries the session's name as a single value.
        parameters.put("basename", new String[] { connection.getName() });
        // Each session parameter is copied under a `remote_` prefix, so none can overwrite
        // `basename`. For example, params `{host=h1, port=8443}` give `{basename=[name],
        // remote_host=[h1], remote_port=[8443]}`.
        connection.getParams().forEach((k, v) -> parameters.put("remote_" + k, new String[] { v }));
        return parameters;
    }

    /**
     * Build an unsupported connection type error.
     * @param type the connection type
     * @param remote the type of session remote
     * @return the ErrorResponse with error code 400
     */
    @VisibleForTesting
    Response unsupportedConnectionType(ConnectionType type, String remote) {
        // `defaultIfEmpty` replaces both null and `""` with `unknown` but keeps a whitespace-only
        // remote as it is. For example, `FILE` with a null remote reads "Connection type FILE is
        // not supported for 'unknown' sessions" and returns status 400.
        return RestUtils.newErrorResponse(
            "vdi",
            String.format("Connection type %s is not supported for '%s' sessions", type,
                StringUtils.defaultIfEmpty(remote, "unknown")),
            "VDI Error",
            Response.Status.BAD_REQUEST);
    }

}
