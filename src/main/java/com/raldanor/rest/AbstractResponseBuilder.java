package com.raldanor.rest;

import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.w3c.dom.Node;

/**
 * This is a {@code Builder} of a {@code javax.ws.rs.core.Response} that graps the result from a
 * {@code com.raldanor.common.utils.ServiceCaller} which is run against the SDF at the given path
 * passing an user defined {@code java.util.Map} of parameters.
 * 
 *
 */
public abstract class AbstractResponseBuilder
{

    /*
     * The main aim of the class is to create the response for the REST request
     */

    /**
     * @param path The URI of the service to call in the grid SDF.
     * @param parameters The parameters of the request.
     * 
     * @return A REST {@code javax.ws.rs.core.Repsonse} ready to be sent to the outgoing pipeline
     */
    public Response build(final String path, final Map<String, String[]> parameters)
    {
        // Calls without an explicit SDF always run against the grid SDF.
        return build(RestUtils.GRID_SDF, path, parameters);
    }

    /**
     * @param sdf The path to the sdf.
     * @param path The URI of the service to call.
     * @param parameters The parameters of the request.
     * 
     * @return A REST {@code javax.ws.rs.core.Repsonse} ready to be sent to the outgoing pipeline
     */
    public Response build(final String sdf, final String path, final Map<String, String[]> parameters)
    {
        // This writes into the caller's own map, so the map must be mutable, and the caller will
        // see the added maxResults entry afterwards.
        if (!parameters.containsKey("maxResults")) {
            // ask for all the results when no limit is given
            parameters.put("maxResults", new String[] { "-1" });
        }
        final Node result = getResult(sdf, path, parameters);
        // A single ef:error element anywhere in the result turns the whole call into a 400, even
        // if other data came back. Only the first error goes into the body.
        if (RestUtils.containsErrors(result)) {
            logErrors(result);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(RestUtils.error(result))
                    .build();
        } else {
            return Response.ok(buildEntity(result))
                    .build();
        }
    }

    /**
     * Called only when the result holds no ef:error element.
     */
    protected abstract Object buildEntity(Node result);

    private Node getResult(final String sdf, final String path, final Map<String, String[]> parameters)
    {
        // get the EF service caller
        final ServiceCaller caller = ServiceCallerFactory.newCaller(sdf, path);
        // call the path by passing the parameters
        return caller.execute(parameters).getResult();
    }

    private void logErrors(final Node result)
    {
        RestUtils.log().error(RestUtils.safeNodeToString(result));
    }
}
