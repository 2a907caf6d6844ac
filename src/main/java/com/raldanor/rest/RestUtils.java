package com.raldanor.rest;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.server.browser.DetectBrowser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This are the utility methods reused throughout the project
 * 
 *
 */
public final class RestUtils
{
	private static final Log LOG;

	public final static String GRID_SDF = "${EF_ROOT}/plugins/grid/WEBAPP/lib/xml/com.raldanor.grid.xml";

	public final static String FM_SDF = "${EF_ROOT}/plugins/fm/WEBAPP/lib/xml/com.raldanor.fm.xml";

	public final static String REST_SDF = "${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml";

	public final static String INTERACTIVE_SDF = "${EF_ROOT}/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml";

	private static final Map<String, String> PATH_TRANSLATED_MAP;

	static {
		// Both fields are built once at class load. The map is only read afterwards.
		LOG = LogFactory.getLog("RestAPI");
		PATH_TRANSLATED_MAP = new HashMap<>();
		PATH_TRANSLATED_MAP.put("system", CentralAuthority.SYSTEM_SDF);
		PATH_TRANSLATED_MAP.put("grid", GRID_SDF);
		PATH_TRANSLATED_MAP.put("fm", FM_SDF);
		PATH_TRANSLATED_MAP.put("rest", REST_SDF);
		PATH_TRANSLATED_MAP.put("interactive", INTERACTIVE_SDF);
	}

	private RestUtils()
	{
		// no need to instantiate here
	}

	/**
	 * Gets the EF logger.
	 * 
	 * @return The logger for the rest side.
	 */
	public static Log log()
	{
		return LOG;
	}

	/**
	 * @param pathInfo The path info
	 * @return The expanded default SDF path for the first path part, which we
	 *         are using as object. In this case grid is an object, but fm is as
	 *         well. {@code null} if no SDF is mapped to it.
	 */
	public static String getPathTranslatedFor(final String pathInfo)
	{
		// substringBetween takes the text between the first and second slash: "/fm/files" gives
		// "fm". "/grid" with no second slash, or a null path info, gives null, and so does an
		// unmapped segment.
		final String sdf = PATH_TRANSLATED_MAP.get(StringUtils.substringBetween(pathInfo, "/"));
		return sdf == null ? null : Utils.expand(sdf);
	}

	/**
	 * @param result A result coming from a SDF execution
	 * @return A boolean value indicating if inside the document there are error
	 *         tags.
	 */
	public static boolean containsErrors(final Node result)
	{
		// True when any ef:error element is present.
		return XMLUtils.getFirstElementByTagName(result, "ef:error") != null;
	}

	/**
	 * @param result A result coming from a SDF execution
	 * @return The first error tag found in the result.
	 */
	public static RestError error(final Node result)
	{
		return RestError.of(XMLUtils.getFirstElementByTagName(result, "ef:error"));
	}

	/**
	 * @param node The node that needs to be as a String
	 * @return The stringified node or empty if something horrible has happened.
	 */
	public static String safeNodeToString(final Node node)
	{
		try {
			return XMLUtils.nodeToString(node);
		} catch (TransformerException | IOException e) {
			log().error("Unable to safely transform Node to String, returning empty String", e);
			// An empty string is returned on failure, so logging a node never throws.
			return "";
		}
	}

	/**
	 * @param element The element in which we want to look up the attribute
	 * @param attrName The name of the attribute
	 * @return If no valid value is specified, 0 is returned.
	 */
	public static int attributeAsInt(final Element element, final String attrName)
	{
		// A missing, blank or non-numeric attribute yields 0, which cannot be told apart from a
		// real "0". Surrounding spaces are trimmed, e.g. " 12 " gives 12.
		int result = 0;
		if (element != null && element.hasAttribute(attrName)) {
			try {
				result = Integer.parseInt(element.getAttribute(attrName)
						.trim());
			} catch (final NumberFormatException e) {
			}
		}
		return result;
	}

	/**
	 * @param nodes The nodes from which to take the integer value
	 * @return 0 if the node list has no text, -1 if its text is not an integer
	 */
	public static int textAsInt(final NodeList nodes)
	{
		// An empty text gives 0 and non-numeric text gives -1, e.g. " 7 " gives 7 and "abc" gives
		// -1. A literal "-1" looks the same as a parse failure.
		int result = 0;
		final String text = XMLUtils.asText(nodes)
				.trim();
		if (!Utils.isVoid(text)) {
			try {
				result = Integer.parseInt(text);
			} catch (final NumberFormatException ignore) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * @param title The title of the message to be sent to the users
	 * @param message The body of the message to be sent to the users
	 * @return A String which follows a Json structure
	 */
	public static String asJsonString(final String title, final String message)
	{
		final JSONObject res = new JSONObject();

		res.put("title", title);
		res.put("message", message);

		// With org.json, putting a null value removes the key, so a null title or message is left
		// out of the JSON.
		return res.toString();
	}

	/**
	 * @param httpRequest The HttpServletRequest to check
	 * @return whether an HTTP request is for the REST API or not.
	 */
	public static boolean isREST(final HttpServletRequest httpRequest)
	{
		// This is a prefix match, so any servlet path starting with "/rest" counts.
		return httpRequest.getServletPath() != null && httpRequest.getServletPath()
				.startsWith("/rest");
	}

	/**
	 * @param httpRequest The HttpServletRequest to check
	 * @return whether an HTTP request is a download or not.
	 */
	public static boolean isDownload(final HttpServletRequest httpRequest)
	{
		return httpRequest.getServletPath() != null && httpRequest.getServletPath()
				.startsWith("/download");
	}

	/**
	 * @param service The service that raised the error.
	 * @param message The message describing the error.
	 * @param title The title of the error message.
	 * @param status The {@code javax.ws.rs.core.Response.Status} instance to be
	 *        associated with the Response.
	 * @return A {@code javax.ws.rs.core.Response} containing a {@code
	 *         com.raldanor.rest.RestError}
	 */
	public static Response newErrorResponse(final String service, final String message, final String title,
			final Response.Status status)
	{
		final RestError restError = new RestError();
		restError.setService(service);
		restError.setMessage(message);
		restError.setTitle(title);
		restError.setType("rest");
		return Response.status(status)
				.entity(restError)
				.build();
	}

	/**
	 * @param service The service that raised the error.
	 * @param parameter The missing parameter.
	 * 
	 * @return A {@code javax.ws.rs.core.Response} containing a {@code
	 *         com.raldanor.rest.RestError}
	 */
	public static Response newMissingParameterResponse(final String service, final String parameter)
	{
		// For example, parameter "id" gives the message "Missing required parameter 'id'" with
		// status 400.
		return newErrorResponse(service, String.format("Missing required parameter '%s'", parameter),
				"Missing Parameter", Response.Status.BAD_REQUEST);
	}

	public static boolean isRestTokenRequested(final HttpServletRequest request)
	{
		// A token is needed for /rest calls outside /rest/monitor that do not come from a browser
		// page of this site. It is also needed for any download that carries a Bearer header.
		final boolean isRequested = (isREST(request) && isNotAdminEndpoint(request) && isNotBrowser(request))
				|| isRestDownload(request);

		log().debug(String.format("Did %s%s require a REST license? %b", request.getServletPath(), request.getPathInfo(), isRequested));

		return isRequested;
	}

	private static boolean isNotBrowser(final HttpServletRequest request)
	{
		// A browser still counts as a non-browser when the referrer is the Swagger UI page, or
		// when it is missing or points outside this site.
		return DetectBrowser.parse(request)
				.isNotBrowser() || referrerIsSwaggerUI(request) || !referrerMatches(request);
	}

	private static boolean referrerMatches(final HttpServletRequest request)
	{
		final String referrer = request.getHeader("Referer");
		if (referrer == null || referrer.isEmpty()) {
			return false;
		}
		return referrer.startsWith(getSiteURL(request));
	}

	private static String getSiteURL(final HttpServletRequest request)
	{
		final StringBuilder siteURL = new StringBuilder(request.getScheme());
		siteURL.append("://")
				.append(request.getServerName());
		final int port = request.getServerPort();
		if (port != 80 && port != 443) {
			siteURL.append(":")
					.append(port);
		}
		siteURL.append(request.getContextPath());
		return siteURL.toString();
	}

	private static boolean referrerIsSwaggerUI(final HttpServletRequest request)
	{
		final String swaggerUI = String.format("%s/docs/rest/swagger.html", getSiteURL(request));

		// This is an exact match, so a query string or fragment in the Referer header prevents a
		// match.
		return swaggerUI.equals(request.getHeader("Referer"));
	}

	private static boolean isNotAdminEndpoint(final HttpServletRequest request)
	{
		final String servletPath = request.getServletPath();
		final String pathInfo = request.getPathInfo();
		// A null path info is formatted as "null", so "/rest" alone becomes "/restnull" and counts
		// as a non-admin endpoint.
		final String path = String.format("%s%s", servletPath, pathInfo);
		return !path.startsWith("/rest/monitor");
	}

	private static boolean isRestDownload(final HttpServletRequest request)
	{
		final String authorization = request.getHeader("Authorization");
		// The same case-sensitive "Bearer " check as RestFilter, so both agree on which downloads
		// are REST downloads.
		return isDownload(request) && StringUtils.isNotEmpty(authorization) && authorization.startsWith("Bearer ");
	}

}
