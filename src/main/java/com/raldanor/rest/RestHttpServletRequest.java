package com.raldanor.rest;

import com.raldanor.common.utils.Utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a REST request, allowing extra parameters, a specific path
 * translated and a specific content type to be set on top of the original
 * request.
 * 
 *
 */
public class RestHttpServletRequest extends HttpServletRequestWrapper
{

	/*
	 * This is used to keep track of our parameters for checking the eftoken in
	 * the filter
	 */
	private final Map<String, String[]> parameters = new HashMap<>();

	/*
	 * this is used to track if we want to set a specific path translated
	 */
	private String pathTranslated;

	private String contentType;

	/**
	 * @param request The request to wrap
	 */
	public RestHttpServletRequest(final HttpServletRequest request)
	{
		super(request);
		// HttpServletRequestWrapper passes setAttribute on to the wrapped request, so the marker
		// is visible there too.
		setAttribute("EF_REST_REQUEST", Boolean.TRUE);
	}

	/**
	 * Add a property to the Parameters
	 * 
	 * @param key The key
	 * @param value The value
	 */
	public void addParameter(final String key, final String value)
	{
		// Replaces any earlier value for the key. Added parameters take precedence over request
		// parameters of the same name in every getter.
		parameters.put(key, new String[] { value });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getContentType()
	{
		if (!Utils.isVoid(contentType)) {
			return contentType;
		}
		return super.getContentType();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPathTranslated()
	{
		String translated = pathTranslated;
		if (Utils.isVoid(translated)) {
			// With no explicit value, the SDF comes from the first path segment, e.g. "/grid/jobs"
			// maps to the grid SDF.
			translated = RestUtils.getPathTranslatedFor(super.getPathInfo());
		}
		return Utils.expand(translated);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getParameter(final String name)
	{
		final String[] values = parameters.get(name);
		if (values == null) {
			return super.getParameter(name);
		}
		// Only the single stored value is returned. An added parameter hides all of the request's
		// values for that name.
		return values[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String[]> getParameterMap()
	{
		RestUtils.log().debug("Returning parameter map");
		// The container's map is copied, so putAll never touches it. Each call builds a new map,
		// and the names and values getters build on it.
		final Map<String, String[]> map = new HashMap<>(super.getParameterMap());
		map.putAll(parameters);
		return map;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Enumeration<String> getParameterNames()
	{
		RestUtils.log().debug("Enumerating parameter name");
		return Collections.enumeration(getParameterMap().keySet());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getParameterValues(final String name)
	{
		RestUtils.log().debug(String.format("Looking for %s in my parameters", name));
		return getParameterMap().get(name);
	}

	public void setPathTranslated(final String translated)
	{
		pathTranslated = translated;
	}

	public void setContentType(final String type)
	{
		contentType = type;
	}

}
