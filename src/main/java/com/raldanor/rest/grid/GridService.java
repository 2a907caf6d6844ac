/*
 * Serves grid scheduler operations as JSON: listing clusters, hosts, queues and jobs, fetching one
 * host or job, and cancelling, suspending or resuming a job. Nearly every handler follows the same
 * path. It logs its inputs and copies the needed path value and any non-blank query values into a
 * fresh map of one-element string arrays. It then hands that map and a fixed data path to an
 * anonymous AbstractResponseBuilder. That builder's buildEntity override turns the DOM node it is
 * given into the response entity: a Cluster, Host, Queue or Job model, or a fixed RestResponse
 * message. The class has no instance fields, so separate requests share nothing but the string
 * constants.
 */
package com.raldanor.rest.grid;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestError;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;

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

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * Root resource mounted at /grid. The class-level annotations also hold the OpenAPI document
 * metadata and declare an HTTP bearer security scheme, which the top-level security entry applies
 * to every documented operation. Every handler produces JSON, and the consumes setting also covers
 * the GET and DELETE handlers, none of which reads a request body.
 */
@OpenAPIDefinition(
        info = @Info(title = "EF Portal REST API",
                description = "EF Portal REST API to manage GRID endpoints.",
                version = "1.0",
                contact = @Contact(name = "Example Vendor",
                        url = "https://www.vendor.example/",
                        email = "info@vendor.example")),
        externalDocs = @ExternalDocumentation(description = "Find out more",
                url = "https://support.vendor.example/"),
        security = @SecurityRequirement(name = "eftoken")
)
@SecurityScheme(name = "eftoken", type = SecuritySchemeType.HTTP, scheme = "bearer",
        description = "Your personal access token is used for authentication when using" +
                " the EF Portal REST API.\n\nFind your personal access token in your" +
                " <a href=\"../../eftoken/\" target=\"_blank\">EF Portal token management</a> page.",
        bearerFormat = "EF Portal personal access token")
@Path("/grid")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GridService {

    // Public constant for the data path that lists the caller's own jobs. In this class only
    // myJobs passes it to build.
    public static final String GRID_LIST_JOBS_DATA = "//com.raldanor.grid/list.jobs.data";
    // Shared data path for cancelJob, suspendJob and resumeJob. The three build near-identical
    // maps and differ only in the action value they add (kill, suspend or resume), so that entry
    // is what selects the operation.
    public static final String GRID_JOB_ACTION_WS = "//com.raldanor.grid/job.action.ws";
    // Used by allJobs and also by jobsByHost. The latter sends the same path with an extra host
    // entry in the map, so the host filter travels as a parameter rather than as a separate path.
    public static final String GRID_LIST_ALL_JOBS_DATA = "//com.raldanor.grid/list.all.jobs.data";

    // Appended to every grid parameter description. Both operands are compile-time constants, so
    // the concatenation is itself a constant expression, which Java requires for an annotation
    // attribute value. Making this field non-final or computing it at runtime would stop the
    // annotations compiling.
    private static final String GRID_DESCRIPTION_EXTRA = "Not specifying this value means the default is used.";
    // Cluster counterpart of the constant above, bound by the same constant-expression rule. What
    // it tells callers matches the code: a missing or blank cluster value never reaches the
    // parameter map.
    private static final String CLUSTER_DESCRIPTION_EXTRA = "Not specifying this value means the default is used.";

    // Lists clusters. Unlike the other list endpoints it accepts no grid or cluster filter and
    // passes an empty map, so the data path alone decides the scope of the result.
    @Operation(
            summary = "Retrieves a list of all clusters currently available.",
            description = "**List Clusters Details**<br/><br/>This endpoint performs a GET operation to retrieve a list of all available clusters.",
            responses = {
                    @ApiResponse(description = "Returns a list of clusters. If no clusters are detected, the list will be empty.",
                            responseCode = "200",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Cluster.class)))),
                    @ApiResponse(description = "Bad request because underlying clusters are not working.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    @GET
    @Path("/clusters")
    public Response clusters() {
        // The anonymous subclass supplies only the conversion from the result node to the entity.
        // Everything else about producing the Response is inherited from AbstractResponseBuilder
        // through the build call below.
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                // Checking isDebugEnabled first skips serializing the whole result node when debug
                // logging is off. Without the check, safeNodeToString and String.format would run
                // on every request even though the message is then discarded.
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("Clusters:\n%s", RestUtils.safeNodeToString(result)));
                }
                // The list returned here becomes the JSON array that the 200 response documents.
                return Cluster.asList(result);
            }
        }.build("//com.raldanor.grid/list.clusters.data", new HashMap<>());
    }

    // Looks up one host by the name in the path. The name is always added to the map, while grid
    // and cluster are added only when they hold a non-whitespace character. For example, host
    // node7, grid null and cluster c1 give {host=[node7], cluster=[c1]}.
    @Operation(
            summary = "Retrieves detailed information about a host by specifying its name.",
            description = "**Get Host Details**<br/><br/>This endpoint performs a GET operation to retrieve details about a specific host by its name.",
            responses = {
                    @ApiResponse(description = "Returns the details of the requested host.",
                            responseCode = "200",
                            content = @Content(schema = @Schema(implementation = Host.class))),
                    @ApiResponse(description = "Bad request because underlying host cannot be found.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    @GET
    @Path("/hosts/{name}")
    public Response getHost(@Parameter(description = "Host to lookup by.", required = true) @PathParam("name") String host,
                            @Parameter(description = "HPC scheduler or VDI session manager to use. "
                                    + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                            @Parameter(description = "Cluster to use. "
                                    + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        // A null grid or cluster is formatted as the word null, so the log shows which optional
        // filters were absent.
        RestUtils.log().debug(String.format("Parameters: host '%s', grid '%s', cluster '%s'", host, grid, cluster));
        // A new map per call keeps requests independent. Each value is a one-element array because
        // the map type allows several values per key.
        Map<String, String[]> parameters = new HashMap<>();
        // A {name} template matches one non-empty path segment by default, so host is non-null and
        // non-empty here without any further check.
        parameters.put("host", new String[]{host});
        // isNotBlank rejects null, empty and whitespace-only text, so ?grid=%20 behaves exactly
        // like omitting grid, and no grid key is sent.
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("Host by name:\n%s", RestUtils.safeNodeToString(result)));
                }
                // Host.of yields a single object rather than a list, matching the single-host
                // schema of the 200 response.
                return Host.of(result);
            }
        }.build("//com.raldanor.grid/host.info.data", parameters);
    }

    // Lists hosts, optionally narrowed by grid and cluster. With neither filter set the map is
    // empty, just as in the clusters call.
    @GET
    @Path("/hosts")
    @Operation(
            summary = "Retrieves a list of all available hosts.",
            description = "**List Hosts Details**<br/><br/>This endpoint performs a GET operation to retrieve a list of all available hosts.",
            responses = {
                    @ApiResponse(description = "Returns a list of hosts. If no hosts are detected, the list will be empty.",
                            responseCode = "200",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Host.class)))),
                    @ApiResponse(description = "Bad request because underlying cluster gave an error.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    public Response hosts(@Parameter(description = "HPC scheduler or VDI session manager to use. "
            + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                          @Parameter(description = "Cluster to use. "
                                  + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        // Logging happens before the blank check, so a whitespace-only value is visible in the log
        // even though it is then dropped from the map.
        RestUtils.log().debug(String.format("Parameters: grid '%s', cluster '%s'", grid, cluster));
        Map<String, String[]> parameters = new HashMap<>();
        // The two filters are optional and independent: passing only cluster=c1 yields
        // {cluster=[c1]} with no grid key.
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("All Hosts:\n%s", RestUtils.safeNodeToString(result)));
                }
                // asList rather than of, because this data path returns the whole host collection.
                return Host.asList(result);
            }
        }.build("//com.raldanor.grid/list.hosts.data", parameters);
    }

    // Lists queues with the same optional grid and cluster filtering as hosts. Only the data path
    // and the Queue conversion differ.
    @GET
    @Path("/queues")
    @Operation(
            summary = "Retrieves a list of all available queues.",
            description = "**List Queues Details**<br/><br/>This endpoint performs a GET operation to retrieve a list of all available queues.",
            responses = {
                    @ApiResponse(description = "Returns a list of queues. If no queues are detected, the list will be empty.",
                            responseCode = "200",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Queue.class)))),
                    @ApiResponse(description = "Bad request because underlying cluster gave an error.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    public Response queues(@Parameter(description = "HPC scheduler or VDI session manager to use. "
            + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                           @Parameter(description = "Cluster to use. "
                                   + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: grid '%s', cluster '%s'", grid, cluster));
        Map<String, String[]> parameters = new HashMap<>();
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("All Queues:\n%s", RestUtils.safeNodeToString(result)));
                }
                // Queue.asList shapes the node into the array documented for the 200 response.
                return Queue.asList(result);
            }
        }.build("//com.raldanor.grid/list.queues.data", parameters);
    }

    // Lists the caller's jobs. No user name is put in the map, so the restriction to the
    // authenticated user does not come from any parameter built here.
    @GET
    @Path("/jobs")
    @Operation(
            summary = "Retrieves a list of jobs owned by the authenticated user.",
            description = "**List My Jobs Details**<br/><br/>This endpoint performs a GET operation to retrieve a list of jobs owned by the authenticated user.",
            responses = {
                    @ApiResponse(description = "Returns a list of jobs belonging to the user. If no jobs are detected, the list will be empty.",
                            responseCode = "200",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Job.class)))),
                    @ApiResponse(description = "Bad request because underlying cluster gave an error.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    public Response myJobs(@Parameter(description = "HPC scheduler or VDI session manager to use. "
            + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                           @Parameter(description = "Cluster to use. "
                                   + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        // An empty grid is logged as grid '', which tells it apart from an absent one, printed as
        // grid 'null'. Neither reaches the map.
        RestUtils.log().debug(String.format("Parameters: grid '%s', cluster '%s'", grid, cluster));
        Map<String, String[]> parameters = new HashMap<>();
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("All My Jobs:\n%s", RestUtils.safeNodeToString(result)));
                }
                // Same Job.asList conversion as the other job lists. Only the data path and
                // parameters decide which jobs come back.
                return Job.asList(result);
            }
        }.build(GRID_LIST_JOBS_DATA, parameters);
    }

    // Lists all jobs for the chosen grid and cluster. JAX-RS ranks templates with more literal
    // characters first, so the literal /jobs/all wins over /jobs/{id}. As a result, GET on
    // /jobs/all always lands here and never reaches jobInfo.
    @GET
    @Path("/jobs/all")
    @Operation(
            summary = "Retrieves a list of all jobs currently running on the specified cluster.",
            description = "**All Jobs Details**<br/><br/>This endpoint performs a GET operation to retrieve all jobs currently running on the specified cluster.",
            responses = {
                    @ApiResponse(description = "Returns a list of jobs running on the cluster. If no jobs are detected, the list will be empty.",
                            responseCode = "200",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Job.class)))),
                    @ApiResponse(description = "Bad request because underlying cluster gave an error.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    public Response allJobs(@Parameter(description = "HPC scheduler or VDI session manager to use. "
            + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                            @Parameter(description = "Cluster to use. "
                                    + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: grid '%s', cluster '%s'", grid, cluster));
        Map<String, String[]> parameters = new HashMap<>();
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("All Jobs:\n%s", RestUtils.safeNodeToString(result)));
                }
                return Job.asList(result);
            }
        }.build(GRID_LIST_ALL_JOBS_DATA, parameters);
    }

    // Lists jobs tied to a spooler location passed as the uri query parameter. As with /jobs/all,
    // the literal spooler segment takes precedence over /jobs/{id}.
    @GET
    @Path("/jobs/spooler")
    @Operation(
            summary = "Retrieves a list of jobs associated with the specified spooler URI.",
            description = "**Find Jobs in Spooler Details**<br/><br/>This endpoint performs a GET operation to retrieve a list of jobs associated with a specified spooler URI.",
            responses = {
                    @ApiResponse(description = "Returns a list of jobs linked to the spooler. If no jobs are detected, the list will be empty.",
                            responseCode = "200",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Job.class)))),
                    @ApiResponse(description = "Bad request because underlying cluster gave an error or a required parameter is missing.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    public Response jobsBySpooler(@Parameter(description = "Spooler containing jobs to look for.", required = true)
                                  @QueryParam("uri") String uri,
                                  @Parameter(description = "HPC scheduler or VDI session manager to use. "
                                          + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                                  @Parameter(description = "Cluster to use. "
                                          + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        // Unlike the path-based lookups, uri is a query parameter that can be absent. A null,
        // empty or whitespace-only value is answered at once with the missing-parameter response,
        // and build is never called.
        if (StringUtils.isBlank(uri)) {
            return RestUtils.newMissingParameterResponse("Grid Service", "uri");
        }
        if (uri.startsWith("spooler://")) {
            uri = uri.substring("spooler://".length());
        }
        // This runs after the prefix is removed, so the log shows the stripped value, not the one
        // the caller sent.
        RestUtils.log().debug(String.format("Parameters: spoolerdir '%s', grid '%s', cluster '%s'", uri, grid, cluster));
        Map<String, String[]> parameters = new HashMap<>();
        // The query name uri and the map key spoolerdir differ, so renaming either side must keep
        // this mapping intact.
        parameters.put("spoolerdir", new String[]{uri});
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        // The map is complete at this point: spoolerdir is always present, and grid and cluster
        // appear only when non-blank.
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("Jobs by spooler:\n%s", RestUtils.safeNodeToString(result)));
                }
                return Job.asList(result);
            }
        }.build("//com.raldanor.grid/spooler.jobs.data", parameters);
    }

    // Lists jobs on the named host. It reuses the all-jobs data path and adds a host entry, so the
    // request equals the allJobs one plus a host parameter. The extra host segment keeps it apart
    // from /jobs/{id}, whose template matches only a single segment.
    @GET
    @Path("/jobs/host/{name}")
    @Operation(
            summary = "Retrieves a list of all jobs running on the specified host.",
            description = "**Find Jobs on Host Details**<br/><br/>This endpoint performs a GET operation to retrieve a list of jobs running on a specified host.",
            responses = {
                    @ApiResponse(description = "Returns a list of jobs currently running on the host. If no jobs are detected, the list will be empty.",
                            responseCode = "200",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Job.class)))),
                    @ApiResponse(description = "Bad request because underlying cluster gave an error.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    public Response jobsByHost(@Parameter(description = "Host which jobs to look for.", required = true)
                               @PathParam("name") String host,
                               @Parameter(description = "HPC scheduler or VDI session manager to use. "
                                       + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                               @Parameter(description = "Cluster to use. "
                                       + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: host '%s', grid '%s', cluster '%s'", host, grid, cluster));
        Map<String, String[]> parameters = new HashMap<>();
        // The host entry is always added, even when both optional filters are blank and absent.
        parameters.put("host", new String[]{host});
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("Jobs by host:\n%s", RestUtils.safeNodeToString(result)));
                }
                return Job.asList(result);
            }
        }.build(GRID_LIST_ALL_JOBS_DATA, parameters);
    }

    // Fetches one job by the id in the path. The id travels under the key jobid rather than id.
    @GET
    @Path("/jobs/{id}")
    @Operation(
            summary = "Retrieves detailed information about a job by specifying its unique ID.",
            description = "**Find Job Details**<br/><br/>This endpoint performs a GET operation to retrieve details about a specific job using its unique ID.",
            responses = {
                    @ApiResponse(description = "Returns the details of the requested job.",
                            responseCode = "200",
                            content = @Content(schema = @Schema(implementation = Job.class))),
                    @ApiResponse(description = "Bad request because underlying job cannot be found.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    public Response jobInfo(@Parameter(description = "Job to look for", required = true)
                            @PathParam("id") String id,
                            @Parameter(description = "HPC scheduler or VDI session manager to use. "
                                    + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                            @Parameter(description = "Cluster to use. "
                                    + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: id '%s', grid '%s', cluster '%s'", id, grid, cluster));
        Map<String, String[]> parameters = new HashMap<>();
        // The action endpoints below use the same jobid key, so lookups and actions name the job
        // identically.
        parameters.put("jobid", new String[]{id});
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("Jobs by id:\n%s", RestUtils.safeNodeToString(result)));
                }
                // Job.of yields one object, matching the single-job schema of the 200 response.
                return Job.of(result);
            }
        }.build("//com.raldanor.grid/job.info.data", parameters);
    }

    // Cancels a job through the shared action path with action kill. GET and DELETE both bind
    // /jobs/{id}, and JAX-RS picks the handler by HTTP method, so jobInfo and this handler do not
    // clash.
    @DELETE
    @Path("/jobs/{id}")
    @Operation(
            summary = "Terminates a job by specifying its unique ID.",
            description = "**Cancel Job Details**<br/><br/>This endpoint performs a DELETE operation to cancel a job identified by its unique ID.",
            responses = {
                    @ApiResponse(description = "Indicates the job was successfully canceled.",
                            responseCode = "200",
                            content = @Content(schema = @Schema(implementation = RestResponse.class))),
                    @ApiResponse(description = "Bad request because underlying job cannot be cancelled.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    public Response cancelJob(@Parameter(description = "Job to cancel.", required = true)
                              @PathParam("id") String id,
                              @Parameter(description = "HPC scheduler or VDI session manager to use. "
                                      + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                              @Parameter(description = "Cluster to use. "
                                      + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: id '%s', grid '%s', cluster '%s'", id, grid, cluster));
        Map<String, String[]> parameters = new HashMap<>();
        parameters.put("jobid", new String[]{id});
        // This entry is what makes the shared action path cancel the job. Changing kill would
        // change the operation while the reply text still says canceled.
        parameters.put("action", new String[]{"kill"});
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        // A fresh builder instance is created per request, so no builder state carries over from
        // one call to the next.
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("Cancel job:\n%s", RestUtils.safeNodeToString(result)));
                }
                // The result node is only logged, never read, so the reply is the same fixed
                // message whenever buildEntity is reached.
                return new RestResponse("Grid Service", "Job canceled successfully.");
            }
        }.build(GRID_JOB_ACTION_WS, parameters);
    }

    // Suspends a job via POST on /jobs/suspend/{id}. The extra verb segment means this path has
    // three segments and never overlaps the two-segment /jobs/{id} used by GET and DELETE.
    @POST
    @Path("/jobs/suspend/{id}")
    @Operation(
            summary = "Pauses an active job by specifying its unique ID.",
            description = "**Suspend Job Details**<br/><br/>This endpoint performs a POST operation to suspend an active job using its unique ID.",
            responses = {
                    @ApiResponse(description = "Confirms the job was successfully suspended.",
                            responseCode = "200",
                            content = @Content(schema = @Schema(implementation = RestResponse.class))),
                    @ApiResponse(description = "Bad request because underlying job cannot be suspended.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    public Response suspendJob(@Parameter(description = "Job to suspend.", required = true)
                               @PathParam("id") String id,
                               @Parameter(description = "HPC scheduler or VDI session manager to use. "
                                       + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                               @Parameter(description = "Cluster to use. "
                                       + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: id '%s', grid '%s', cluster '%s'", id, grid, cluster));
        Map<String, String[]> parameters = new HashMap<>();
        parameters.put("jobid", new String[]{id});
        // The value suspend selects the operation on the shared action path. The rest of the map
        // is built exactly as in cancelJob.
        parameters.put("action", new String[]{"suspend"});
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("Suspend job:\n%s", RestUtils.safeNodeToString(result)));
                }
                // Fixed confirmation text, built without reading the result node.
                return new RestResponse("Grid Service", "Job suspended successfully.");
            }
        }.build(GRID_JOB_ACTION_WS, parameters);
    }

    // Resumes a suspended job. It is identical to suspendJob apart from its path, the action value
    // and the reply text.
    @POST
    @Path("/jobs/resume/{id}")
    @Operation(
            summary = "Resumes a previously suspended job by specifying its unique ID.",
            description = "**Resume Job Details**<br/><br/>This endpoint performs a POST operation to resume a previously suspended job using its unique ID.",
            responses = {
                    @ApiResponse(description = "Indicates the job was successfully resumed.",
                            responseCode = "200",
                            content = @Content(schema = @Schema(implementation = RestResponse.class))),
                    @ApiResponse(description = "Bad request because underlying job cannot be resumed.",
                            responseCode = "400",
                            content = @Content(schema = @Schema(implementation = RestError.class)))
            })
    public Response resumeJob(@Parameter(description = "Job to resume.", required = true)
                              @PathParam("id") String id,
                              @Parameter(description = "HPC scheduler or VDI session manager to use. "
                                      + GRID_DESCRIPTION_EXTRA) @QueryParam("grid") String grid,
                              @Parameter(description = "Cluster to use. "
                                      + CLUSTER_DESCRIPTION_EXTRA) @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: id '%s', grid '%s', cluster '%s'", id, grid, cluster));
        Map<String, String[]> parameters = new HashMap<>();
        parameters.put("jobid", new String[]{id});
        // The value resume is the only map entry that differs from the one suspendJob builds.
        parameters.put("action", new String[]{"resume"});
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[]{grid});
        }
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[]{cluster});
        }
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug(String.format("Resume job:\n%s", RestUtils.safeNodeToString(result)));
                }
                // Like the other action replies, this message does not depend on the result node
                // passed to buildEntity.
                return new RestResponse("Grid Service", "Job resumed successfully.");
            }
        }.build(GRID_JOB_ACTION_WS, parameters);
    }
}
