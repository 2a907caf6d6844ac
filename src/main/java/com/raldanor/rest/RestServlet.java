package com.raldanor.rest;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicensedComponent;
import com.raldanor.common.utils.Utils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;

/**
 * This is the servlet which handles REST calls.
 * 
 *
 */
public class RestServlet extends CXFNonSpringJaxrsServlet implements LicensedComponent
{

	/*
	 * The main aim of this class is to handle the REST requests properly
	 */

	public RestServlet()
	{
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() throws ServletException
	{
		super.init();

		// register the servlet with the license manager
		Utils.locate(LicenseManager.class).register(this);
		RestUtils.log().info("Registered as a LicensedComponent");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException
	{
		RestUtils.log().debug("START");
		super.doPost(getRequest(request, response), response);
		RestUtils.log().debug("END");
	}

	private static HttpServletRequest getRequest(final HttpServletRequest request, final HttpServletResponse response)
	{
		HttpServletRequest wrap = request;
		// make sure the request is wrapped, unless it already is, and bind
		// it and the response to the context
		if (!(wrap instanceof RestHttpServletRequest)) {
			wrap = new RestHttpServletRequest(request);
		}
		// From here on, the context request is the wrapper, and RestFilter's logout reads that
		// one.
		ContextUtils.getContext().setRequest(wrap);
		ContextUtils.getContext().setResponse(response);
		return wrap;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException
	{
		RestUtils.log().debug("START");
		super.doGet(getRequest(request, response), response);
		RestUtils.log().debug("END");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		RestUtils.log().debug("START");
		super.doDelete(getRequest(request, response), response);
		RestUtils.log().debug("END");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		RestUtils.log().debug("START");
		super.doPut(getRequest(request, response), response);
		RestUtils.log().debug("END");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRequested(final HttpServletRequest request)
	{
		// The rules for when a REST licence token is needed live in
		// RestUtils.isRestTokenRequested.
		return RestUtils.isRestTokenRequested(request);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getId()
	{
		// Must equal the "rest" token that RestFilter always releases in logout.
		return "rest";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean inhibitsBaseLicense()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPlugin()
	{
		return false;
	}

}
