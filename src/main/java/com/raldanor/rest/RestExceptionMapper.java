package com.raldanor.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * This is how we make sure to deliver some JSON when an error occurs in the
 * REST API side.
 * 
 *
 */
public class RestExceptionMapper implements ExceptionMapper<Throwable> {

	/*
	 * The main aim of the class is to provide errors in a JSON format so that
	 * any client can undertstand it.
	 */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Response toResponse(final Throwable throwable) {
		// A WebApplicationException already carries its intended status and entity, so it is
		// returned unchanged and not logged.
		if (throwable instanceof WebApplicationException) {
			return ((WebApplicationException) throwable).getResponse();
		}
		RestUtils.log().error("Unexpected error serving REST request",
				throwable);
		final Response response = RestUtils.newErrorResponse("REST API",
				"An unexpected error occurred, check EF Portal logs for details.",
				"Internal Server Error",
				Response.Status.INTERNAL_SERVER_ERROR);
		// The content type is set explicitly so the RestError entity is written as JSON.
		return Response.fromResponse(response).type(MediaType.APPLICATION_JSON_TYPE).build();
	}
}
