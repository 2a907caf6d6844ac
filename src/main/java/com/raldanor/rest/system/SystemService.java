/*
 * Exposes JAX-RS endpoints under /system that list and fetch service definitions, submit a
 * service, stream a file into a spooler, and list, browse or delete spoolers. Service lookups
 * build an anonymous WebServiceExecutable and pass it to toResponse, which opens a discovery
 * session with the request's _token parameter before computing the entity. Submissions and uploads
 * go through ExecutionResponse.build: it finds the service definition, may create a spooler and
 * write the uploaded stream into it, lets the subclass fill the parameter map, then runs the
 * service through an AbstractResponseBuilder. Spooler listing, browsing and deletion call fixed
 * services directly through AbstractResponseBuilder. Uploads call the private spoolerFiles
 * overload first to read the target spooler's vroot, so UploadResponse is an inner class of the
 * resource. The serviceDiscovery field is shared by every request this instance serves.
 */
package com.raldanor.rest.system;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestError;
import com.raldanor.rest.RestHttpServletRequest;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;
import com.raldanor.rest.system.services.Credentials;
import com.raldanor.rest.system.services.ServiceDescription;
import com.raldanor.rest.system.services.ServiceDiscovery;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.server.utils.ServerUtils;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Contact;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * REST SYSTEM service.
 */
@OpenAPIDefinition(
        info = @Info(
                title = "EF Portal REST API",
                description = "EF Portal REST API to manage SYSTEM endpoints.",
                contact = @Contact(name = "Example Vendor", url = "https://www.vendor.example/", email = "info@vendor.example"),
                version = "1.0"
        ),
        externalDocs = @ExternalDocumentation(description = "Find out more", url = "https://www.vendor.example/support-kb-qa/"),
        security = @SecurityRequirement(name = "eftoken")
)
@SecurityScheme(
        name = "eftoken",
        type = SecuritySchemeType.HTTP,
        description = "Your personal access token is used for authentication when using the EF Portal REST API.\n\n" +
                "Find your personal access token in your <a href=\"../../eftoken/\" target=\"_blank\">EF Portal token management</a> page.",
        scheme = "bearer",
        bearerFormat = "EF Portal personal access token"
)
@Path("/system")
@Produces("application/json")
@Consumes("application/json")
public class SystemService {

    // Instance fields
    private final ServiceDiscovery serviceDiscovery = new ServiceDiscovery();
    // =================================================================================================================
    //  I N T E R N A L   C L A S S
    // =================================================================================================================

    /**
     * Represents an executable WS operation.
     */
    private static abstract class WebServiceExecutable {

        /**
         * SDF handed to initSession in toResponse; services passes the path resolved against the
         * request, while getService passes the query value unchanged.
         */
        private final String sdf;
        /**
         * Service URI for the discovery session; null when the whole SDF is listed.
         */
        private final String uri;
        /**
         * Service name, title and message exist only to fill the RestError that toResponse returns
         * when any step throws.
         */
        private final String service;
        private final String title;
        private final String message;

        /**
         * Private, so the only instances are the anonymous subclasses built inside this resource.
         */
        private WebServiceExecutable(String sdf,
                                     String uri,
                                     String service,
                                     String title,
                                     String message) {
            this.sdf = sdf;
            this.uri = uri;
            this.service = service;
            this.title = title;
            this.message = message;
        }

        /**
         * Called by toResponse only after initSession; anything it throws becomes a 400 response,
         * and the exception is only logged.
         */
        abstract Object entity() throws Exception;

        public String getSdf() {
            return sdf;
        }

        public String getUri() {
            return uri;
        }

        public String getService() {
            return service;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Generates correct response for an execution.
     */
    private static abstract class ExecutionResponse {
        /**
         * Spooler created during build for this execution, or null if none was created. A failed
         * build deletes it.
         */
        private com.raldanor.common.service.Spooler restSpooler;
        /**
         * Set by the subclass in addParameters and echoed in the response body; stays null when a
         * submission has neither a requested nor a created spooler.
         */
        private String      targetSpoolerUri;

        /**
         * Looks up the service, prepares the spooler, collects parameters and runs the service, in
         * that order. addParameters must run after the spooler step because both subclasses read
         * getRestSpooler inside it.
         */
        Response build() {
            // The cast assumes the context request is a RestHttpServletRequest; any other request
            // type makes it throw ClassCastException.
            RestHttpServletRequest request = (RestHttpServletRequest) ContextUtils.getContext().getRequest();
            request.setContentType("application/x-www-form-urlencoded");
            ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
            // Service definition found by SDF and service URI. Null skips everything and produces
            // the 400 "Missing Service" response below.
            ServiceInfo serviceInfo = store.getService(sdf(), serviceUri());
            if (serviceInfo != null) {
                Map<String, String[]> parameters = new HashMap<>();
                // try-with-resources closes the uploaded stream on every exit path, including
                // exceptions. SubmitResponse supplies a null stream, which try-with-resources
                // allows and simply does not close.
                try (InputStream content = this.content() ) {
                    // Step 1: create a new spooler or write to one.
                    if (StringUtils.isNotBlank(filename()) && content != null) {
                        // Upload case: a non-blank file name plus a stream creates a new spooler
                        // and writes the stream into it.
                        setRestSpooler(downloadFile(serviceInfo, filename(), content));
                    } else if (serviceInfo.getSpooler().timeToLive() >= 0) {
                        // With no file, a spooler is created only when the definition's spooler
                        // timeToLive is zero or more. A negative value leaves restSpooler null.
                        setRestSpooler(createSpooler(serviceInfo));
                    }
                    // Step 2: execute.
                    addParameters(parameters);
                    // The anonymous builder delegates entity creation to the subclass, so both
                    // subclasses share this execution path.
                    return new AbstractResponseBuilder() {
                        @Override
                        protected Object buildEntity(Node result) {
                            return entityFrom(result);
                        }
                    }.build(sdf(), serviceUri(), parameters);
                } catch (IOException |ResponseProcessingException e) {
                    // IOException comes from reading or copying the stream, and
                    // ResponseProcessingException from addParameters. Either one yields a 500
                    // whose body is this plain message rather than a RestError.
                    String message = String.format("Saving to spooler: %s", e.getMessage());
                    RestUtils.log().error(message, e);
                    // Removes the spooler this call created so a failed request does not leave it
                    // behind. A spooler named by the client is never deleted here.
                    if ( getRestSpooler() != null ) {
                        try {
                            Utils.locate(SpoolerRepository.class).delete(getRestSpooler());
                        } catch (ServiceExecuteException see) {
                            // A failed deletion is only logged, and the 500 response is still
                            // returned.
                            RestUtils.log().warn(String.format("REST service spooler not removed: %s", see.getMessage()));
                        }
                    }
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(message)
                            .build();
                }
            }
            // toString of the subclass ("Upload Files" or "Submit Service") becomes the service
            // name in the error.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(newRestError(
                            toString(),
                            "Missing Service",
                            String.format("Unable to find service %s for %s in EF Portal", serviceUri(), sdf())
                    ))
                    .build();
        }

        /**
         * The new spooler takes its settings from the service definition and is owned by the user
         * in the current context.
         */
        private com.raldanor.common.service.Spooler createSpooler(ServiceInfo serviceInfo) {
            return Utils.locate(SpoolerRepository.class)
                    .create(serviceInfo.getSpooler(), ContextUtils.getContext().getUser());
        }

        /**
         * Always creates a spooler, even when content is null; in that case it only logs a warning
         * and returns the empty spooler.
         */
        private com.raldanor.common.service.Spooler downloadFile(
                ServiceInfo serviceInfo,
                String filename,
                InputStream content) throws IOException {
            com.raldanor.common.service.Spooler spooler = createSpooler(serviceInfo);
            RestUtils.log().debug(String.format("Created spooler %s", spooler.getWorkingDirectory()));
            if (content != null) {
                // The base is made absolute and normalized so the containment check below compares
                // like with like.
                java.nio.file.Path base = spooler.getWorkingDirectory().toPath().toAbsolutePath().normalize();
                java.nio.file.Path target = base.resolve(filename).normalize();
                // Rejects names that resolve outside the spooler or to the spooler itself. For
                // base /s/tmp1.ef, "../x" normalizes to /s/x and "." to /s/tmp1.ef, and both
                // throw. "a/b.txt" passes but the copy fails if directory a does not exist.
                if (!target.startsWith(base) || target.equals(base)) {
                    throw new IOException(String.format("Invalid file name: %s", filename));
                }
                // REPLACE_EXISTING overwrites a file of the same name instead of failing.
                Files.copy(
                        content,
                        target,
                        StandardCopyOption.REPLACE_EXISTING
                );
                RestUtils.log().debug(String.format("Files in spooler\n%s", Arrays.toString(spooler.getWorkingDirectory().list())));
            } else {
                RestUtils.log().warn("Content is null on input stream, no file uploaded");
            }
            return spooler;
        }

        /**
         * Turns the result node of the executed service into the response body.
         */
        abstract Object entityFrom(Node result);
        /**
         * Fills the parameter map for the service and sets targetSpoolerUri. A
         * ResponseProcessingException thrown here triggers cleanup of the created spooler in
         * build.
         */
        abstract void addParameters(Map<String, String[]> parameters) throws ResponseProcessingException;
        /**
         * The SDF and service URI used both to find the definition and to run the service.
         */
        abstract String sdf();
        abstract String serviceUri();
        /**
         * filename and content decide whether build writes a file; blank or null means no upload.
         */
        abstract String filename();
        abstract InputStream content();

        public void setRestSpooler(com.raldanor.common.service.Spooler restSpooler) {
            this.restSpooler = restSpooler;
        }

        public void setTargetSpoolerUri(String targetSpoolerUri ) {
            this.targetSpoolerUri = targetSpoolerUri;
        }

        public com.raldanor.common.service.Spooler getRestSpooler() {
            return restSpooler;
        }

        public String getTargetSpoolerUri() {
            return targetSpoolerUri;
        }
    }

    /**
     * Generates correct response for uploading a file.
     */
    private class UploadResponse extends ExecutionResponse {
        /**
         * Root path used to list the target spooler and as the default upload path.
         */
        private static final String EF_SPOOLER_ROOT = "/";
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000, one day counted in milliseconds, which fits in an int.
         */
        private static final int    ONE_DAY_TTL = 24 * 60 * 60 * 1000;
        private final UploadRequest uploadRequest;

        private UploadResponse(UploadRequest uploadRequest) {
            this.uploadRequest = uploadRequest;
        }

        @Override
        public String toString() {
            return "Upload Files";
        }

        /**
         * The service output is only logged. The body reports the target spooler URI and a fixed
         * success message.
         */
        @Override
        Object entityFrom(Node result) {
            if ( RestUtils.log().isDebugEnabled() ) {
                RestUtils.log().debug(String.format("File upload output\n%s", RestUtils.safeNodeToString(result) ));
            }
            return new SpoolerUploadResponse(getTargetSpoolerUri(), "File uploaded successfully.");
        }

        @Override
        void addParameters(Map<String, String[]> parameters) throws ResponseProcessingException {
            // A spooler header wins. Otherwise the spooler created in build becomes the target and
            // its TTL is set to one day, as the endpoint description promises.
            if (StringUtils.isNotBlank(uploadRequest.getSpoolerUri())) {
                // The spoolerUri is set, so use it as the target.
                setTargetSpoolerUri(uploadRequest.getSpoolerUri());
            } else {
                // Give the newly created rest spooler a one-day ttl.
                setTargetSpoolerUri(getRestSpooler().getURI());
                getRestSpooler().extendOrReplaceTTL(ONE_DAY_TTL);
            }
            // Step 1: Get vroot from spooler.
            Map<String, String[]> spoolerFilesParams = new HashMap<>();
            // Lists the target spooler's root while reusing that spooler and leaving its TTL
            // unchanged, so the lookup does not create a new spooler.
            spoolerFilesParams.put("EF_REUSE_SPOOLER", new String[]{ getTargetSpoolerUri() });
            spoolerFilesParams.put("EF_RESET_SPOOLER_TTL", new String[]{ Boolean.FALSE.toString() });
            Response response = spoolerFiles(getTargetSpoolerUri(), EF_SPOOLER_ROOT, spoolerFilesParams);
            // Any non-200 listing, and an empty one, throw ResponseProcessingException. build
            // catches it, deletes the created spooler and returns 500.
            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                // Unchecked cast relying on the 200 entity of spoolerFiles being the list from
                // Item.asList.
                List<Item> items = (List<Item>) response.getEntity();
                if (items.isEmpty()) {
                    throw new ResponseProcessingException(response, String.format("Unable to get vroot from empty spooler: %s", getTargetSpoolerUri()));
                }
                // The vroot of the first listed item is taken as the spooler's vroot.
                parameters.put("vroot", new String[] { items.get(0).getVroot() });
            } else {
                throw new ResponseProcessingException(response, String.format("Error trying to get vroot from spooler: %s", getTargetSpoolerUri()));
            }
            // Step 2: Put stored parameters and filename as parameters.
            parameters.put("spooler", new String[]{ getTargetSpoolerUri() });
            // Blank or missing path header means the spooler root "/".
            parameters.put("path", new String[]{ StringUtils.isNotBlank(uploadRequest.getPath()) ? uploadRequest.getPath() : EF_SPOOLER_ROOT });
            RestUtils.log().debug(String.format("File name being uploaded: %s", uploadRequest.getFilename()));
            parameters.put("files", new String[]{ uploadRequest.getFilename() });
            parameters.put("isRest", new String[]{ Boolean.TRUE.toString() });
            parameters.put("EF_REUSE_SPOOLER", new String[]{ getRestSpooler().getURI() });
            parameters.put("EF_RESET_SPOOLER_TTL", new String[]{ Boolean.FALSE.toString() });
        }

        @Override
        String sdf() {
            // Upload definition file under the root given by EF_ROOT.
            return Utils.expand("${EF_ROOT}/plugins/fm/WEBAPP/lib/xml/com.raldanor.fm.xml");
        }

        @Override
        String serviceUri() {
            return "//com.raldanor.fm/upload";
        }

        @Override
        String filename() {
            return uploadRequest.getFilename();
        }

        @Override
        InputStream content() {
            return uploadRequest.getContent();
        }
    }


    /**
     * Generates correct response for submitting a service.
     */
    private static class SubmitResponse extends ExecutionResponse {
        /**
         * Client request supplying the SDF, URI, options, action and optional spooler.
         */
        private final ServiceRequest serviceRequest;
        /**
         * Resolved SDF path, computed on first use by sdf().
         */
        private String sdf;

        private SubmitResponse(ServiceRequest serviceRequest) {
            this.serviceRequest = serviceRequest;
        }

        @Override
        public String toString() {
            return "Submit Service";
        }

        @Override
        Object entityFrom(Node result) {
            if ( RestUtils.log().isDebugEnabled() ) {
                RestUtils.log().debug(String.format("Service execution output\n%s", RestUtils.safeNodeToString(result) ));
            }
            // The response combines the target spooler URI, possibly null, with the service's
            // result node.
            return ServiceSubmissionResponse.of(getTargetSpoolerUri(), result);
        }

        @Override
        void addParameters(Map<String, String[]> parameters) {
            if ( RestUtils.log().isDebugEnabled() ) {
                RestUtils.log().debug(String.format("Submitting %s from %s", serviceRequest.getUri(), sdf() ));
                RestUtils.log().debug(String.format("%s has these parameters %s", serviceRequest.getUri(), serviceRequest.getOptions() ));
            }
            // Target spooler precedence: the spooler in the request, then the spooler created by
            // build. If neither exists the target stays null and EF_REUSE_SPOOLER is not sent.
            if (StringUtils.isNotBlank(serviceRequest.getSpoolerUri())) {
                // The spoolerUri is set, so use it as the target.
                setTargetSpoolerUri(serviceRequest.getSpoolerUri());
            } else if ( getRestSpooler() != null ) {
                // Newly created spooler if not already set in request.
                setTargetSpoolerUri(getRestSpooler().getURI());
            }
            // Options go in first, so the EF_REUSE_SPOOLER and _actionid entries put afterwards
            // override options with the same names.
            parameters.putAll(convert(serviceRequest.getOptions()));
            if (StringUtils.isNotBlank(getTargetSpoolerUri())) {
                parameters.put("EF_REUSE_SPOOLER", new String[]{ getTargetSpoolerUri() });
            }
            // Only a null action is skipped; an empty string is still sent as _actionid.
            if (serviceRequest.getAction() != null) {
                parameters.put("_actionid", new String[]{ serviceRequest.getAction() });
            }
        }

        /**
         * Null list gives an empty map. Repeated names keep the values of the last occurrence,
         * because HashMap.put replaces them.
         */
        private Map<String, String[]> convert(List<ServiceParam> parameters) {
            Map<String, String[]> map = new HashMap<>();
            if ( parameters != null ) {
                parameters.forEach( sp -> map.put(sp.getName(), sp.getValues()) );
            }
            return map;
        }

        @Override
        String sdf() {
            // Resolved once and cached, because build calls sdf() several times for lookup,
            // execution and logging.
            if ( sdf == null ) {
                sdf = ServerUtils.retrievePathSDF(ContextUtils.getContext().getRequest(), serviceRequest.getSdf());
            }
            return sdf;
        }

        @Override
        String serviceUri() {
            return serviceRequest.getUri();
        }

        /**
         * No file name and no stream, so build never writes a file. A spooler is created only when
         * the definition's TTL is zero or more.
         */
        @Override
        String filename() {
            return null;
        }

        @Override
        InputStream content() {
            return null;
        }
    }

    @Operation(
            summary = "Returns a list of all service entries associated with a specified Service Definition File (SDF).",
            description = "This endpoint returns a list of service entries from a specified Service Definition File (SDF).<br/><br/>" +
                    "**Response**<br/><br/>" +
                    "The response includes key details for each service:<br/><br/>" +
                    "- `id`: The unique identifier of the service.<br/><br/>" +
                    "- `name`: The name of the service.<br/><br/>" +
                    "- `uri`: The URI associated with the service.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "List of service entries associated to specified SDF.",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = ServiceEntry.class)
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request because underlying services cannot be found or a required parameter is missing.",
                            content = @Content(
                                    schema = @Schema(implementation = RestError.class)
                            )
                    )
            }
    )
    @GET
    @Path("/services/all")
    public Response services(
            @Parameter(description = "URI of SDF containing services to list.", required = true)
            @QueryParam("sdf") String sdf) {
        // Lists every service in an SDF after resolving the SDF path against the current request.
        RestUtils.log().debug( String.format("SDF is %s", sdf) );
        // Blank or missing sdf returns the missing-parameter response before any lookup.
        if ( StringUtils.isBlank(sdf) ) {
            return RestUtils.newMissingParameterResponse("List Services", "sdf");
        }
        String pathSDF = ServerUtils.retrievePathSDF(ContextUtils.getContext().getRequest(), sdf);
        RestUtils.log().debug( String.format("Found %s for %s", pathSDF, sdf) );
        // A null service URI opens the discovery session for the whole SDF.
        WebServiceExecutable executable = new WebServiceExecutable(
                pathSDF,
                null,
                "List Services",
                "Missing Services",
                String.format("Unable to find services for %s in EF Portal", sdf)
        ) {
            @Override
            Object entity() throws Exception {
                List<ServiceEntry> services = new ArrayList<>();
                // Each discovered description is wrapped as a ServiceEntry; an SDF with no
                // services gives an empty list with status 200.
                for ( ServiceDescription s : serviceDiscovery.getServices(getSdf()) ) {
                    services.add(new ServiceEntry(s));
                }
                return services;
            }
        };
        return toResponse(executable);
    }

    // Passes the request's _token parameter as the single credential, opens a discovery session,
    // then builds the entity. Any exception, including one from initSession, becomes a 400
    // RestError built from the executable's descriptors.
    private Response toResponse(WebServiceExecutable executable) {
        try {
            Credentials [] credentials = new Credentials[1];
            Credentials credential = new Credentials();
            credential.setName("_token");
            // The servlet API returns null for an absent parameter, so the credential value may be
            // null.
            credential.setValue(ContextUtils.getContext().getRequest().getParameter("_token"));
            credentials[0] = credential;
            serviceDiscovery.initSession(executable.getSdf(), executable.getUri(), credentials);
            return Response.ok(executable.entity()).build();
        } catch (Exception e) {
            RestUtils.log().error("Executing WS code", e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(
                            newRestError(
                                    executable.getService(),
                                    executable.getTitle(),
                                    executable.getMessage()
                            )
                    )
                    .build();
        }
    }

    // Every error built here has type "rest".
    private static RestError newRestError(String service,
                                          String title,
                                          String message) {
        RestError error = new RestError();
        error.setType("rest");
        error.setService(service);
        error.setTitle(title);
        error.setMessage(message);
        return error;
    }

    @Operation(
            summary = "Retrieves the service associated with the specified URI from the Service Definition File (SDF).",
            description = "This endpoint retrieves a service based on its unique URI and the associated Service Definition File (SDF) that contains it.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Service fetched by its URI.",
                            content = @Content(
                                    schema = @Schema(implementation = Service.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request because underlying service cannot be found or a required parameter is missing.",
                            content = @Content(
                                    schema = @Schema(implementation = RestError.class)
                            )
                    )
            }
    )
    @GET
    @Path("/services")
    public Response getService(
            @Parameter(description = "SDF URI containing service to fetch.", required = true)
            @QueryParam("sdf") String sdf,
            @Parameter(description = "Service URI to fetch.", required = true)
            @QueryParam("uri") String uri
    ) {
        // sdf is checked before uri, so a request missing both reports only sdf.
        if ( StringUtils.isBlank(sdf) ) {
            return RestUtils.newMissingParameterResponse("Get Service", "sdf");
        }
        if ( StringUtils.isBlank(uri) ) {
            return RestUtils.newMissingParameterResponse("Get Service", "uri");
        }
        WebServiceExecutable executable = new WebServiceExecutable(
                sdf,
                uri,
                "Get Service",
                "Missing Service",
                String.format("Unable to find service %s for %s in EF Portal", uri, sdf)
        ) {
            @Override
            Object entity() throws Exception {
                // Uses the sdf as given, without the path resolution that services applies.
                return new Service(serviceDiscovery.getService(sdf, uri));
            }
        };
        return toResponse(executable);
    }

    @Operation(
            summary = "Allows you to submit a service to the EF Portal for processing.",
            description = "This endpoint allows you to submit a service by posting a JSON request.\n\n" +
                    "**Request Details**\n\n" +
                    "The JSON payload must include:\n\n" +
                    "- `sdf`: The Service Definition File describing the service.\n\n" +
                    "- `uri`: The unique identifier defining the service.\n\n" +
                    "- `options`: Any additional options required for submitting the service.\n\n" +
                    "If the service has multiple submit actions, you can specify the desired one using the `action` field.\n\n" +
                    "If the service has only one action, or if it has multiple actions but you want to use the default one, you can omit the `action` field.\n\n" +
                    "**Handling Local Files**\n\n" +
                    "- If the service requires one or more local files, upload them to a spooler first using the `/rest/system/spoolers/upload/{filename}` endpoint.\n" +
                    "- Once uploaded, include the resulting spooler URI in the `spoolerUri` field of the JSON payload.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Result for submitted service.<br/></br>`outputJson` contains the JSON representation of the service output when it is in XML format, otherwise it is omitted.",
                            content = @Content(
                                    schema = @Schema(implementation = ServiceSubmissionResponse.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request because underlying service could not be submitted or a required parameter is missing.",
                            content = @Content(
                                    schema = @Schema(implementation = RestError.class)
                            )
                    )
            }
    )
    @POST
    @Path("/services")
    public Response submitService(
            @Parameter(description = "Contains SDF, service URI, service options and spooler URI to reuse.", required = true)
            ServiceRequest serviceRequest
    ) {
        // Checks the body, then sdf, then uri. The first failure is the one reported.
        if ( serviceRequest == null ) {
            return RestUtils.newMissingParameterResponse("Submit Service", "request body");
        }
        if ( StringUtils.isBlank(serviceRequest.getSdf()) ) {
            return RestUtils.newMissingParameterResponse("Submit Service", "sdf");
        }
        if ( StringUtils.isBlank(serviceRequest.getUri()) ) {
            return RestUtils.newMissingParameterResponse("Submit Service", "uri");
        }
        // A fresh SubmitResponse per call keeps the spooler and target state of one request apart
        // from others.
        return new SubmitResponse(serviceRequest).build();
    }

    @Operation(
            summary = "Removes a spooler identified by its URI from the system.",
            description = "This endpoint deletes a spooler identified by its URI from the underlying operating system hosting the EF Portal.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Operation completed successfully.",
                            content = @Content(
                                    schema = @Schema(implementation = RestResponse.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request because underlying spooler cannot be found or a required parameter is missing.",
                            content = @Content(
                                    schema = @Schema(implementation = RestError.class)
                            )
                    )
            }
    )
    @DELETE
    @Path("/spoolers")
    public Response deleteSpooler(
            @Parameter(description = "URI specifying spooler to delete.", required = true)
            @QueryParam("uri") String uri) {
        // Blank uri returns the missing-parameter response without calling the service.
        if ( StringUtils.isBlank(uri) ) {
            return RestUtils.newMissingParameterResponse("System Service", "uri");
        }
        Map<String, String[]> parameters = new HashMap<>();
        // The spooler to destroy is passed as _spooler to the system destroy service.
        parameters.put("_spooler", new String[] { uri });
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if ( RestUtils.log().isDebugEnabled() ) {
                    RestUtils.log().debug(String.format("Spooler delete:\n%s", RestUtils.safeNodeToString(result) ));
                }
                // The destroy output is only logged; a successful build always returns this fixed
                // message.
                return new RestResponse("System Service", "Operation completed successfully.");
            }
        }.build(
                CentralAuthority.SYSTEM_SDF,
                "//com.raldanor.system/destroy.spooler",
                parameters
        );
    }

    @Operation(
            summary = "Retrieves a list of files in the spooler identified by its URI.",
            description = "This endpoint allows you to retrieve a list of items stored within a specified spooler.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "List of items contained in spooler.",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = Item.class)
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request because underlying spooler cannot be found or a required parameter is missing.",
                            content = @Content(
                                    schema = @Schema(implementation = RestError.class)
                            )
                    )
            }
    )
    @GET
    @Path("/spoolers/files")
    public Response spoolerFiles(
            @Parameter(description = "URI specifying spooler whose files you want listed.", required = true)
            @QueryParam("uri") String uri,
            @Parameter(description = "Sub-path that you want to visit within the spooler to narrow the search. The root (/) path is used if it is empty.")
            @QueryParam("sub") String subPath
    ) {
        // Blank uri is rejected here. A blank sub is allowed and becomes "/" in the overload.
        if ( StringUtils.isBlank(uri) ) {
            return RestUtils.newMissingParameterResponse("System Service", "uri");
        }
        // The public endpoint adds no extra parameters.
        return spoolerFiles(uri, subPath, new HashMap<>());
    }

    // Shared by the browse endpoint and UploadResponse. additionalParams go in last, so they
    // override "spooler" or "path" with the same key.
    private Response spoolerFiles(
            String uri,
            String subPath,
            Map<String, String[]> additionalParams
    ) {
        Map<String, String[]> parameters = new HashMap<>();
        parameters.put("spooler", new String[] { uri });
        // Only null or "" become "/"; a whitespace-only sub-path is passed through unchanged.
        if ( StringUtils.isEmpty(subPath) ) {
            subPath = "/";
        }
        parameters.put("path", new String[] { subPath });
        parameters.putAll(additionalParams);
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if ( RestUtils.log().isDebugEnabled() ) {
                    RestUtils.log().debug(String.format("Browse Spooler Data:\n%s", RestUtils.safeNodeToString(result) ));
                }
                // Items come from the first fm:items element of the result and each is tagged with
                // the spooler URI.
                return Item.asList(uri, XMLUtils.getFirstElementByTagName(result, "fm:items"));
            }
        }.build(
                "${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml",
                "//com.efportal.rest/rest.browse.data",
                parameters
        );
    }

    @Operation(
            summary = "Streams a file into the specified spooler.",
            description = "This endpoint allows you to stream-upload a single file into a spooler.\n\n" +
                    "**Request Details**\n\n" +
                    "In addition to the `filename` path parameter, you can use the following **request headers** to define additional behavior.\n\n" +
                    "- `spooler`: Specify the URI of the spooler to upload the file to. If this header is omitted, a new spooler will be created with a default expiration of `1 day`.\n\n" +
                    "- `path`: Specify a sub-path within the spooler to upload the file to. If this header is omitted, the file will be uploaded to the spooler's root directory.\n\n" +
                    "**Upload Example**\n\n" +
                    "Using `curl`, and assuming your EF Portal is listening at `https://myhost:8443/raldanor`, you can upload a file to an existing spooler with the following command:\n\n" +
                    "```bash\n" +
                    "curl -X POST \\\n" +
                    "  \"https://myhost:8443/raldanor/rest/system/spoolers/upload/myfile.txt\" \\\n" +
                    "  -H \"Authorization: Bearer mytoken1234567890\" \\\n" +
                    "  -H \"spooler: /opt/vendor/raldanor/spoolers/efadmin/tmp6585964245388332095.ef\" \\\n" +
                    "  --data-binary @/path/to/myfile.txt\n" +
                    "```\n\n" +
                    "*Tip*: pass `-k` to `curl` to skip the certificate check.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Files uploaded successfully.",
                            content = @Content(
                                    schema = @Schema(implementation = SpoolerUploadResponse.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request because files could not be uploaded.",
                            content = @Content(
                                    schema = @Schema(implementation = RestError.class)
                            )
                    )
            }
    )
    @POST
    @Path("/spoolers/upload/{filename}")
    @Consumes("application/octet-stream")
    public Response uploadFile(
            @Parameter(description = "Name of the file to upload", required = true)
            @PathParam(value = "filename") String filename,
            @Parameter(description = "File content to upload as a stream", required = true)
            InputStream content
    ) {
        // The spooler and path headers are optional; getHeader yields null when one is absent,
        // which UploadResponse treats as "create a spooler" and "use the root".
        HttpServletRequest request = ContextUtils.getContext().getRequest();
        UploadRequest uploadRequest = new UploadRequest()
                .setFilename(filename)
                .setContent(content)
                .setSpoolerUri(request.getHeader("spooler"))
                .setPath(request.getHeader("path"));
        RestUtils.log().debug(
                String.format(
                        "Filename: %s, values in header: spooler: %s, path: %s",
                        filename, uploadRequest.getSpoolerUri(), uploadRequest.getPath()
                )
        );
        // A fresh UploadResponse per call, so the spooler state of one upload never leaks into
        // another.
        return new UploadResponse(uploadRequest).build();
    }

    @Operation(
            summary = "Retrieves a list of spoolers owned by the authenticated user.",
            description = "This endpoint retrieves a list of spoolers owned by the authenticated user.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "List of spoolers.",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = Spooler.class)
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request because underlying spoolers cannot be found.",
                            content = @Content(
                                    schema = @Schema(implementation = RestError.class)
                            )
                    )
            }
    )
    @GET
    @Path("/spoolers")
    public Response spoolers() {
        // Lists the current user's spoolers through the system SDF with no parameters. The entity
        // is built from the first ef:list-spoolers element of the result.
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if ( RestUtils.log().isDebugEnabled() ) {
                    RestUtils.log().debug( String.format("List Spoolers:\n%s", RestUtils.safeNodeToString(result)) );
                }
                return Spooler.asList(XMLUtils.getFirstElementByTagName(result, "ef:list-spoolers"));
            }
        }.build(CentralAuthority.SYSTEM_SDF, "//com.raldanor.system/list.spoolers.data", new HashMap<>());
    }
}
