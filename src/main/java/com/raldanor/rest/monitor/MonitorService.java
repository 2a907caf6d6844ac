/*
 * Exposes admin-only REST endpoints under /monitor that list logged-in sessions, end a user's
 * sessions and report license usage. Each endpoint hands its work to executeAdminOperation as a
 * Supplier. That method checks the caller's admin rights for a read or write action and runs the
 * supplier only if the check passes; a denial becomes a 401 error response. The session endpoints
 * read the session list from the session manager, which is located afresh on each use. The license
 * endpoint reads a status document from the license manager and maps it with License.asList.
 */
package com.raldanor.rest.monitor;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestError;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;
import com.raldanor.server.RaldaNorSessionManager;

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

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.w3c.dom.Element;

/**
 * Declares the API description and a bearer-token scheme named eftoken, which the document-level
 * security requirement applies to all operations. The resource is mounted at /monitor and both
 * produces and consumes JSON.
 */
@OpenAPIDefinition(
        info = @Info(
                title = "EF Portal REST API",
                description = "EF Portal REST API to manage MONITOR endpoints.",
                contact = @Contact(
                        name = "Example Vendor Ltd",
                        url = "https://www.vendor.example/",
                        email = "info@vendor.example"
                ),
                version = "1.0"
        ),
        externalDocs = @ExternalDocumentation(
                description = "Find out more",
                url = "https://support.vendor.example/kb/"
        ),
        security = @SecurityRequirement(name = "eftoken")
)
@SecurityScheme(
        name = "eftoken",
        type = SecuritySchemeType.HTTP,
        description = "Your personal access token is used for authentication when using the EF Portal REST API.\n\n" +
                "Find your personal access token in your <a href=\"../../eftoken/\" target=\"_blank\">EF Portal token " +
                "management</a> page.",
        scheme = "bearer",
        bearerFormat = "EF Portal personal access token"
)
@Path("/monitor")
@Produces("application/json")
@Consumes("application/json")
public class MonitorService {

    // Runs operation only after AuthorizationChecks.checkAdminAuthorization accepts the current
    // user for aclAction; because the work is passed as a Supplier, nothing is read or changed for
    // a caller who fails the check. Only UnauthorizedOperationException is caught. It is logged
    // with the user and answered with a 401 whose message is built from errorMessage, e.g.
    // "Unauthorized to query license usage", with operationName as the operation. Any other
    // exception from the check or the operation propagates unchanged.
    private Response executeAdminOperation(
            ScriptletEnvironment.AclAction aclAction,
            Supplier<Response> operation,
            String operationName,
            String errorMessage
    ) {
        // The user is fetched before the try so that the catch block can name it in the log.
        User user = ContextUtils.getContext().getUser();
        try {
            AuthorizationChecks.checkAdminAuthorization(user, aclAction);
            return operation.get();
        } catch (UnauthorizedOperationException e) {
            RestUtils.log().error(String.format("User %s is not authorized to %s", user, errorMessage), e);
            return RestUtils.newErrorResponse(
                    operationName,
                    String.format("Unauthorized to %s", errorMessage),
                    "Monitoring Error",
                    Response.Status.UNAUTHORIZED
            );
        }
    }

    // Documents the users endpoint for OpenAPI, including an x-badges extension that marks it as
    // admin only; these annotations describe the API but enforce nothing themselves.
    @Operation(
            summary = "Displays a list of all users currently logged into the system.",
            description = "**Logged-In Users Details**<br/><br/>This endpoint performs a GET operation to retrieve " +
                    "information about users currently logged into the system.",
            extensions = @Extension(
                    properties = {
                            @ExtensionProperty(
                                    name = "x-badges",
                                    value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN ONLY\",\"color\":\"red\"}]",
                                    parseValue = true
                            )
                    }
            ),
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Returns a list of users who are currently logged in.",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = Session.class))
                            )
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Bad request because logged users cannot be found.",
                            content = @Content(schema = @Schema(implementation = RestError.class))
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "An unauthorized request because you do not have admin privileges.",
                            content = @Content(schema = @Schema(implementation = RestError.class))
                    )
            }
    )
    @GET
    @Path("/users")
    public Response users() {
        // Reading sessions needs only the read ACL action. The session list is converted to an XML
        // element once, and that same element is both logged at debug level and mapped into the
        // response entity.
        return executeAdminOperation(
                ScriptletEnvironment.AclAction.read,
                () -> {
                    // prepare the XML document containing all the information about the logged users
                    Element sessionList = getSessionList().toNode();
                    // dump the content to a string for debug purposes
                    RestUtils.log().debug(String.format("Session list\n%s", RestUtils.safeNodeToString(sessionList)));
                    // turn the logged users information into a REST API component
                    return Response.ok().entity(Session.asList(sessionList)).build();
                },
                "users",
                "query users currently logged in"
        );
    }

    // The session manager is located on every call rather than held in a field, so each request
    // uses whatever instance Utils.locate returns at that moment.
    private RaldaNorSessionManager getSessionManager() {
        return Utils.locate(RaldaNorSessionManager.class);
    }

    private SessionDetailsList getSessionList() {
        return getSessionManager().getSessionList();
    }

    // Documents the logout endpoint; the name path segment is the username whose sessions are
    // ended.
    @Operation(
            summary = "Logs out a user by specifying their username.",
            description = "**Force User Logout Details**<br/><br/>This endpoint performs a POST operation to " +
                    "forcibly log out a specified user.",
            extensions = @Extension(
                    properties = {@ExtensionProperty(
                            name = "x-badges",
                            value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN " +
                                    "ONLY\",\"color\":\"red\"}]",
                            parseValue = true
                    )}
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Indicates the user was successfully logged out.",
                            content = @Content(schema = @Schema(implementation = RestResponse.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request because user could not be logged out.",
                            content = @Content(schema = @Schema(implementation = RestError.class))
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "An unauthorized request because you do not have admin privileges.",
                            content = @Content(schema = @Schema(implementation = RestError.class))
                    )
            }
    )
    @POST
    @Path("/users/logout/{name}")
    public Response logout(
            @Parameter(description = "User to logout identified by name", required = true)
            @PathParam("name")
            String name
    ) {
        // Ending sessions changes server state, so it requires the write ACL action rather than
        // read.
        return executeAdminOperation(
                ScriptletEnvironment.AclAction.write,
                () -> {
                    // Collects the matching sessions into a list first, so the empty check below
                    // runs before any session is invalidated. Matching uses String.equals, which
                    // is exact and case-sensitive: a request for alice does not match a session
                    // recorded as Alice.
                    List<SessionDetails> details = StreamSupport.stream(getSessionList().spliterator(), false)
                            .filter(sd -> name.equals(sd.getUsername()))
                            .collect(Collectors.toList());
                    // If no session matches the name, the result is a 400 Bad Request whose
                    // message is "No sessions found for " followed by the name, not a success.
                    if (details.isEmpty()) {
                        return RestUtils.newErrorResponse(
                                "logout",
                                String.format("No sessions found for %s", name),
                                "Monitoring Error", Response.Status.BAD_REQUEST
                        );
                    }
                    // invalidate every session of the selected user
                    details.forEach(sd -> getSessionManager().invalidate(sd.getId()));
                    // Reached only after every matching session has been passed to invalidate; a
                    // user with three open sessions gets all three invalidated and a single
                    // success response.
                    return Response.ok(new RestResponse("Monitor Service", "User logged out successfully.")).build();
                },
                "logout",
                "logout users"
        );
    }

    // Documents the licenses endpoint, whose 200 body is an array of License objects serialised
    // under their JSON property names.
    @Operation(
            summary = "Provides a summary of the current license usage.",
            description = "**License Usage Details**<br/><br/>This endpoint performs a GET operation to retrieve " +
                    "license usage information.",
            extensions = @Extension(
                    properties = {@ExtensionProperty(
                            name = "x-badges",
                            value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN " +
                                    "ONLY\",\"color\":\"red\"}]",
                            parseValue = true
                    )}
            ),
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Returns a list of currently used licenses.",
                            content = @Content(
                                    array = @ArraySchema(schema = @Schema(implementation = License.class))
                            )
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Bad request because used licenses cannot be found.",
                            content = @Content(schema = @Schema(implementation = RestError.class))
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "An unauthorized request because you do not have admin privileges.",
                            content = @Content(schema = @Schema(implementation = RestError.class))
                    )
            }
    )
    @GET
    @Path("/licenses")
    public Response licenses() {
        // License usage is only read, so the read ACL action suffices. The status document is
        // fetched from the located LicenseManager on every request and logged at debug level. Only
        // its ef:license-list element is handed to License.asList.
        return executeAdminOperation(
                ScriptletEnvironment.AclAction.read,
                () -> {
                    // obtain a document describing the current license usage
                    Element licenseStatus = Utils.locate(LicenseManager.class).getStatus().getDocumentElement();
                    // dump the content to a string for debug purposes
                    RestUtils.log().debug(String.format("License list\n%s", RestUtils.safeNodeToString(licenseStatus)));
                    // extract license details and list of users using the licenses
                    return Response.ok().entity(
                            License.asList(XMLUtils.getFirstChildElementByTagName(licenseStatus, "ef:license-list"))
                    ).build();
                },
                "licenses",
                "query license usage"
        );
    }
}
