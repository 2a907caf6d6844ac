/*
 * Guards the REST and download servlet paths by checking a Bearer token before any request reaches
 * the rest of the chain. OpenAPI spec requests and paths outside REST and download go straight
 * through. A token already known to the authentication manager sets up the execution context and
 * continues. An unknown token goes through the REST login service, whose post login services and
 * ACL post processing run before the chain continues. Each request that reaches the chain passes a
 * license check and, when it ends, releases the authentication and every license token recorded on
 * the request.
 */
package com.raldanor.rest;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseException;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.UserPreferencesManager;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.raldanor.server.repository.LoginService;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This is our first barrier to avoid bad people with bad intentions.
 * 
 *
 */
public class RestFilter implements Filter
{

	/*
	 * the main aim of the class is to defend the REST endpoints
	 */

	public static final String EFTOKEN = "eftoken";

	/**
	 * The service URI that User should call in order to login to the REST
	 * service.
	 */
	public static final String REST_LOGIN = "//com.efportal.rest/login";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(final FilterConfig filterConfig) throws ServletException
	{
		RestUtils.log().debug("started");

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException
	{
		final HttpServletRequest httpRequest = (HttpServletRequest) request;
		final HttpServletResponse httpResponse = (HttpServletResponse) response;

		// The spec documents are served without any token, so this check must come before the REST
		// path check below.
		if (isOpenAPI(httpRequest)) {
			RestUtils.log().debug(String.format("Continuing OpenAPI %s request", httpRequest.getPathInfo()));
			chain.doFilter(request, response);
			return;
		}

		if (RestUtils.isDownload(httpRequest) || RestUtils.isREST(httpRequest)) {

			RestUtils.log().debug(String.format("%s is being managed here", httpRequest.getServletPath()));

			final String authorization = httpRequest.getHeader("Authorization");

			// The token check uses what follows the prefix, so a header of just "Bearer " counts
			// as having no token.
			if (StringUtils.isEmpty(authorization) || !authorization.startsWith("Bearer ")
					|| StringUtils.isEmpty(getToken(authorization))) {

				// A download without a usable Bearer token is left to the classic download
				// handling, while a REST call gets a 401.
				if (RestUtils.isDownload(httpRequest)) {
					RestUtils.log().debug("Classic download request, moving forward");
					chain.doFilter(request, response);
					return;
				}

				sendUnauthorized(
						"Trying to use REST API without a Bearer token. Please read the REST API development guide.",
						httpResponse);
				return;
			}

			final String token = getToken(authorization);

			final AuthenticationManager authenticationManager = Utils.locate(AuthenticationManager.class);
			// The authentication manager reads the token through the wrapper's "_token" parameter,
			// so it must be added before either authentication call.
			final RestHttpServletRequest wrapper = new RestHttpServletRequest((HttpServletRequest) request);
			wrapper.addParameter("_token", token);
			// Has this token already been authenticated
			final boolean authenticated = authenticationManager.isAuthenticated(wrapper, EFTOKEN);

			if (authenticated) {
				RestUtils.log().debug("Token is authenticated");
				setupExecutionContext(httpRequest);

				doFilter(chain, wrapper, httpResponse);

			} else {

				RestUtils.log().debug("Token is not authenticated, running it through the authentication system");
				// Runs the token through the REST login service URI and may bind the user to the
				// session, as the debug message below says.
				final AuthorizationService service = authenticationManager.authenticate(REST_LOGIN, wrapper,
						httpResponse, EFTOKEN);

				if (service.isAuthorized()) {
					setupExecutionContext(httpRequest);
					RestUtils.log().debug("Token was authenticated, user added to session");
					// Post login scripts run only on this first authentication of a token, not on
					// later requests that are already authenticated.
					callPostLoginScripts(service, httpRequest, httpResponse);
					doFilter(chain, wrapper, httpResponse);
				} else {
					sendUnauthorized("Token is not valid or expired", httpResponse);
				}
			}
		} else {
			RestUtils.log().debug(String.format("%s is being managed elsewhere", httpRequest.getServletPath()));
			chain.doFilter(request, response);
		}
	}

	private String getToken(final String authorization)
	{
		// Removes the prefix and surrounding spaces, so "Bearer  abc " gives "abc"; callers must
		// first check that the header starts with "Bearer ".
		return authorization.substring("Bearer ".length()).trim();
	}

	private void callPostLoginScripts(final AuthorizationService service, final HttpServletRequest request,
			final HttpServletResponse response)
	{
		final User user = service.getUser();
		if (user != null) {
			try {
				LoginService loginService = new LoginService(user);

				final String pluginPath = ContextUtils.getContext().getPluginPath();
				// The plugin path is passed to the login services only when it is set, with the EF
				// root placeholder replaced.
				if (!Utils.isVoid(pluginPath)) {
					loginService.setEnv("EF_PLUGIN_PATH", Utils.replaceEfRoot(pluginPath));
				}

				// The executor returns the LoginService that was run, and its result is read back
				// through toNode below.
				loginService = (LoginService) Utils.locate(ServiceExecutor.class).execute(loginService);
				RestUtils.log().debug("Successfully executed REST post login services");

				// so far we've just executed the services against the user;
				// what follows adds the post login result to the document and
				// applies the acl to it
				processPostLoginDocument(service, request, response, loginService, user, pluginPath);
			} catch (final ServiceExecuteException see) {
				// A failing post login service is only logged, and the request still goes on down
				// the chain.
				RestUtils.log().warn("Error executing post login services", see);
			}
		}
	}

	private void processPostLoginDocument(final AuthorizationService service, final HttpServletRequest request,
			final HttpServletResponse response, final LoginService loginService, final User user,
			final String pluginPath)
	{
		final Document doc = service.getDocument();

		if (doc != null) {

			// append the post login result to the document
			final Node postLoginNode = loginService.toNode();
			if (postLoginNode != null) {
				// The node comes from another document, so it has to be imported deeply before it
				// can be appended to this one.
				doc.getDocumentElement().appendChild(doc.importNode(postLoginNode, true));
			}

			// Apply ACL and post process the updated document
			postProcess(request, response,
					Utils.locate(AuthorizationManager.class).applyACL(doc, user.getUsername(), pluginPath));
		}
	}

	/**
	 * Must run before the chain, because logout later reads the request back from this same
	 * context.
	 */
	private void setupExecutionContext(final HttpServletRequest request)
	{
		// bind the request and fresh response properties to the context
		ContextUtils.getContext().setRequest(request);
		ContextUtils.getContext().setResponseProperties(new ResponseProperties());

		final User user = ServerUtils.getUserFrom(request);
		ContextUtils.getContext().setUser(user);

		// inject the persisted session variables from the
		// userPreferencesManager into the user
		final Map<String, String> preferences = Utils.locate(UserPreferencesManager.class)
				.getPreferences(user)
				.getAll();
		// Null preference values are dropped first, because Collectors.toMap throws a
		// NullPointerException on a null value.
		preferences.entrySet()
				.stream()
				.filter(e -> e.getValue() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
				.forEach((key, value) -> {
					user.addSessionSetting(key, value);
					RestUtils.log()
							.debug(String.format(
									"Added persistent session variable: %s with value: %s to the user instance", key,
									value));
				});

	}

	private void postProcess(final HttpServletRequest request, final HttpServletResponse response,
			final Document document)
	{
		final Map<String, Object> environment = new HashMap<>();
		environment.put("request", request);
		// The response is optional, so post processors must handle a missing "response" entry.
		if (response != null) {
			environment.put("response", response);
		}
		environment.put("repository", Utils.locate(SpoolerRepository.class));
		environment.put("authentication.manager", Utils.locate(AuthenticationManager.class));
		final RaldaNorPostProcessor postProcessor = Utils.locate(RaldaNorPostProcessor.class);
		postProcessor.process(document, environment);
	}

	/**
	 * Writes a JSON body with an "Authentication Error" title and status 401, and flushes it so
	 * the client gets it at once.
	 */
	private void sendUnauthorized(final String message, final HttpServletResponse httpResponse) throws IOException
	{
		RestUtils.log().error(message);

		httpResponse.setContentType("application/json");
		httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

		httpResponse.getWriter().append(RestUtils.asJsonString("Authentication Error", message)).flush();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy()
	{
		RestUtils.log().debug("ended");
	}

	/**
	 * Overloads the servlet doFilter and takes the wrapper, so downstream code sees the added
	 * "_token" parameter.
	 */
	private void doFilter(final FilterChain chain, final RestHttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException
	{
		try {
			// licensing check
			Utils.locate(LicenseManager.class).getToken(request);

			// continue on our merry way
			chain.doFilter(request, response);

		} catch (final LicenseException e) {
			// A license failure becomes a 401 carrying the license manager's own message.
			sendUnauthorized(e.getMessage(), response);

		} finally {
			// always release any token we might have checked out earlier in the
			// chain.
			logout();
		}
	}

	/**
	 * Called from a finally block, so it runs after a license failure as well as after a normal
	 * chain.
	 */
	private void logout()
	{
		final HttpServletRequest request = ContextUtils.getContext().getRequest();

		Utils.locate(AuthenticationManager.class).releaseAuthenticationFor(request, EFTOKEN);

		final LicenseManager licenseManager = Utils.locate(LicenseManager.class);
		// release in one shot the rest token and all the plugin tokens
		// acquired while serving this request.
		final Set<String> pluginTokensAcquired = getPluginTokensAcquired(request);
		RestUtils.log().debug(String.format("Releasing %s tokens acquired during this session", pluginTokensAcquired));
		// Each token is released under the current session id, which means the request must have a
		// session here.
		pluginTokensAcquired.forEach(p -> licenseManager.releaseToken(request.getSession()
				.getId(),
				p));
	}

	@SuppressWarnings("unchecked")	
	private Set<String> getPluginTokensAcquired(final HttpServletRequest request)
	{
		// Other code may record plugin licenses under this attribute while the request is served;
		// without it only the REST token is released.
		Set<String> pluginTokensAcquired = (Set<String>) request.getAttribute("PLUGIN_TOKENS_ACQUIRED");
		if (pluginTokensAcquired == null) {
			pluginTokensAcquired = new HashSet<>();
		}
		// When the attribute exists, "rest" is added to that same set rather than to a copy.
		pluginTokensAcquired.add("rest");
		return pluginTokensAcquired;
	}

	private boolean isOpenAPI(final HttpServletRequest request)
	{
		final String servletPath = request.getServletPath();
		final String pathInfo = request.getPathInfo();
		// For servlet path "/rest" and path info "/openapi.yaml" this gives "/rest/openapi.yaml",
		// which matches; a null path info turns into "null" and never matches.
		final String path = String.format("%s%s", servletPath, pathInfo);
		return path.matches("^/rest/openapi\\.(json|yaml)$");
	}

}
