package com.raldanor.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.ext.Provider;

/**
 * This is a JSON Provider, don't leave home without one;)
 * 
 *
 */
@Provider
public class RestJacksonJsonProvider extends JacksonJsonProvider
{

	/*
	 * The main aim of this class is to make sure that we return proper json
	 * from the REST api
	 */

	public RestJacksonJsonProvider()
	{
		super();

		// leave empty properties out of the produced json
		final ObjectMapper mapper = _mapperConfig.getDefaultMapper();
		// NON_EMPTY leaves out null values, empty strings and empty collections, maps and arrays.
		// Clients must treat a missing field as empty.
		mapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY);
		setMapper(mapper);
	}
}
