/*
 * Serves each HTTP request by loading the XML service-definition document the request names,
 * running the RaldaNor processor on its single ef:agent element, and streaming or redirecting the
 * result. doService runs the steps in a fixed order: createDocument, callRaldaNor, user binding,
 * getTargetNode, applyACL, and then either a redirect or transformNode writing through a
 * NoFlushOutputStream. ExecutionInfo carries per-request state between these steps: agent id, URI,
 * username, output type, mode and encoding. Embeds and rfb vroot options are expanded in place on
 * the agent element before output, and any Throwable ends in the inherited error handler.
 */
package com.raldanor.server;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.io.NoFlushOutputStream;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.common.utils.xml.DocumentCreateException;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.browser.BrowserInfo;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.utils.OutputUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.owasp.csrfguard.CsrfGuard;
import org.owasp.csrfguard.session.LogicalSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("checkstyle:JavadocPackage")
public class RaldaNorServlet extends XmlServlet {

	private static final long serialVersionUID = 2010L;

	private static final String CONTENT_DISPOSITION = "Content-Disposition";

	/**
	 * Request parameter names: a non-empty `_service` selects a service by id, and a non-empty
	 * `_uri` selects a URI call whose action can change the output mode.
	 */
	private static final String SERVICE = "_service";
	private static final String URI = "_uri";

	/**
	 * Filled by doService with five millisecond figures: total, document load, processor end, ACL
	 * and transform, all but ACL and transform counted from the start. Example: start 1000, doc
	 * 1010, processor 1050, ACL 1060, transform start 1070, end 1100 gives 100 [doc 10, ef 50, acl
	 * 10, xsl 30].
	 */
	private static final String COMMENT =
			"\n<!-- This page was served in %d [doc %d, ef %d, acl %d, xsl %d] milliseconds by Example EF Portal " + Version.VERSION
					+ " -->";
	// RaldaNor timing custom property
	private static final String EF_TIMING = "EF_TIMING";

	// to write EF timing full comment
	private static final String WRITE_TIMING = "ef.write.timing.comment";

	/**
	 * Service definition file and URI that expandServiceVroot calls once for each rfb option to
	 * obtain an ef:vroot element.
	 */
	private static final String RFB_CREATE_VROOT_SDF = "${EF_ROOT}/plugins/fm/WEBAPP/lib/xml/com.raldanor.fm.xml";
	private static final String RFB_CREATE_VROOT_URI = "//com.raldanor.fm/rfb.vroot";

	@Override
	public void init() throws ServletException {
		super.init();
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getServletInfo() {
		return "RaldaNor " + Version.RELEASE + ", (1998-@YEAR@) Example Ltd";
	}

	/**
	 * Adds the simple name of RaldaNorProcessException, the exception createDocument throws when
	 * the document is missing or unreadable, to the set supplied by the parent class.
	 */
	@Override
	protected void addIgnorableErrors(final Set<String> errors) {
		errors.add(RaldaNorProcessException.class.getSimpleName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doService(final HttpServletRequest  request,
	                         final HttpServletResponse response
	) throws IOException {

		// Per-request state. callRaldaNor fills the agent, URI and output fields and applyACL sets
		// the username. outputMode starts as NORMAL, and resultType and encoding stay null unless
		// updateExecInfo runs, which happens only for `_uri` calls.
		final ExecutionInfo execInfo = new ExecutionInfo();
		// Zero when the timing comment is off at the start, otherwise the start time in
		// milliseconds from which the figures are measured.
		final long          time     = startTiming(request);

		try {
			// create doc
			final Document document = createDocument(request);

			// End of document loading, used for the doc figure.
			final long docTime = System.currentTimeMillis();

			// get document node
			final Node nodeResult = callRaldaNor(
					request,
					response,
					document,
					execInfo
			);

			final long efTime = System.currentTimeMillis();

			// bind the processing user to the current context
			bindUserToCurrentContext(request, execInfo);

			// get target node
			final Node targetNode = getTargetNode(
					document,
					nodeResult,
					execInfo
			);

			// load ACL
			applyACL(request, targetNode, execInfo);

			// End of the ACL step; the acl figure is aclTime minus efTime, so user binding and
			// target-node selection are counted in it too.
			final long aclTime = System.currentTimeMillis();

			// set header
			response.setContentType(execInfo.resultType);
			response.setCharacterEncoding(execInfo.encoding);

			// A redirect comes only from NORMAL mode with an ef:redirect not meant for a new
			// window; in that case no status, disposition header or body is written.
			final String redirectURI = getRedirectURI(execInfo.outputMode, targetNode);
			if (!Utils.isVoid(redirectURI)) {
				response.sendRedirect(redirectURI);
			} else {
				// set status
				response.setStatus(OutputUtils.defineResponseStatusCode(
						execInfo.outputMode,
						targetNode
				));

				// set content disposition
				if (execInfo.outputMode == ActionInfo.OutputMode.REST && execInfo.contentMode != null) {
					// The header value is the content mode name, plus a quoted filename when a
					// content name is known. For example, a mode named X with the name report.pdf
					// gives X; filename="report.pdf".
					String value = execInfo.contentMode.name();
					if (!Utils.isVoid(execInfo.contentName)) {
						value = value + "; filename=\"" + execInfo.contentName + "\"";
					}
					response.setHeader(CONTENT_DISPOSITION, value);
				}

				// stream to output
				final NoFlushOutputStream outputStream = new NoFlushOutputStream(
						response.getOutputStream()
				);
				// Start of the transform, used for the xsl figure.
				final long                transformTime = System.currentTimeMillis();
				transformNode(
						request,
						response,
						targetNode,
						execInfo,
						outputStream
				);

				if (getLog().isDebugEnabled()) {
					getLog().debug("content type (" + response.getContentType() + "), character encoding("
							+ response.getCharacterEncoding() + ")");
				}

				// This is checked again rather than reusing the answer from startTiming. After a
				// REST transform, transformNode has set the EF_TIMING request attribute, which
				// decides the outcome when no EF_TIMING parameter is given.
				if (shouldWriteTimingComment(request)) {
					final long   endTime = System.currentTimeMillis();
					final String comment = String.format(
							COMMENT,
							endTime - time,
							docTime - time,
							efTime - time,
							aclTime - efTime,
							endTime - transformTime
					);
					// Encoded with the response's character encoding so the comment bytes match
					// the body.
					outputStream.write(comment.getBytes(response.getCharacterEncoding()));
				}

				// close output
				outputStream.doFlush();
			}
		} catch (final Throwable t) {
			// Any Throwable from the steps lands here, including the IllegalStateException from
			// callRaldaNor and the RaldaNorProcessException from createDocument. It is logged only
			// when isLoggable allows, but error is called in every case.
			if (isLoggable(t)) {
				getLog().error("handling request", t);
			}
			error(request, response, "An error occurred handling request", t);
		}
	}

	/**
	 * Returns the trimmed text of the first ef:redirect in the whole owning document, only in
	 * NORMAL mode and only when its newWindow attribute is not exactly "true"; otherwise returns
	 * null. Example: <ef:redirect newWindow="false"> /x </ef:redirect> gives "/x".
	 */
	private String getRedirectURI(final ActionInfo.OutputMode outputMode, final Node targetNode) {
		if (outputMode == ActionInfo.OutputMode.NORMAL) {
			// The target may be the document itself or a node inside it, so the search always runs
			// on the document.
			final Document document = targetNode instanceof Document
					? (Document) targetNode
					: targetNode.getOwnerDocument();

			final NodeList redirectList = document.getElementsByTagName("ef:redirect");
			if (redirectList.getLength() > 0) {
				final Element redirect  = (Element) redirectList.item(0);
				final String  newWindow = redirect.getAttribute("newWindow");
				if (!("true".equals(newWindow))) {
					return redirect.getTextContent().trim();
				}
			}
		}

		return null;
	}

	/**
	 * Resolution order: a non-empty EF_TIMING request parameter wins, then a non-empty EF_TIMING
	 * request attribute, then the ef.write.timing.comment property; each value is read with
	 * Utils.isTrue.
	 */
	private static boolean shouldWriteTimingComment(final HttpServletRequest request) {
		if (!Utils.isVoid(request.getParameter(EF_TIMING))) {
			return Utils.isTrue(request.getParameter(EF_TIMING));
		} else if (!Utils.isVoid((String) request.getAttribute(EF_TIMING))) {
			return Utils.isTrue((String) request.getAttribute(EF_TIMING));
		} else {
			return Utils.isTrue(Utils.getProperty(WRITE_TIMING));
		}
	}

	/**
	 * Chooses what gets transformed. Without `_uri` the mode is forced to NORMAL, so the processor
	 * result is copied under the SDF root and the SDF document is the target. REST takes a child
	 * of the result from OutputUtils. Any other mode keeps the SDF document without appending the
	 * result.
	 */
	static Node getTargetNode(
			final Document sdfDocument,
			final Node     nodeResult,
			final ExecutionInfo execInfo
	) {
		final ActionInfo.OutputMode outputMode = execInfo.isUri ? execInfo.outputMode : ActionInfo.OutputMode.NORMAL;
		final Node                  targetNode;
		switch (outputMode) {
			case NORMAL:
				addNode(sdfDocument, nodeResult);
				targetNode = sdfDocument;
				break;
			case REST:
				targetNode = OutputUtils.getResultChildNode(nodeResult);
				break;
			default:
				targetNode = sdfDocument;
				break;
		}

		if (getLog().isDebugEnabled()) {
			getLog().debug("Target node (" + targetNode.getNodeName() + ")");
		}

		return targetNode;
	}

	/**
	 * Builds the parameter map for the document transformer, always including the request and
	 * response. REST calls multiTransform with preferred output properties; any other mode passes
	 * browser details and CSRF values as XSL parameters and calls transform.
	 */
	private void transformNode(
			final HttpServletRequest  request,
			final HttpServletResponse response,
			final Node                node,
			final ExecutionInfo       execInfo,
			final OutputStream        outputStream
	) throws Exception {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Transforming node: output mode " + execInfo.outputMode.name());
		}

		final Map<String, Object> params = new HashMap<>();
		params.put("transformer.request", request);
		params.put("transformer.response", response);

		if (execInfo.outputMode == ActionInfo.OutputMode.REST) {
			final Node contentNode = OutputUtils.getOutputContentNode(node);
			// Gives the content node a system id taken from the request's file.
			params.put("transformer.doc.in", new DOMSource(contentNode,
					ServerUtils.getFileFromRequest(request)));

			final Properties preferredProperties = new Properties();
			// The output method follows the result type through XMLUtils.findMethod. A media type
			// guessed from the content name, for example from report.pdf, is added only when the
			// guess is non-empty.
			preferredProperties.setProperty(OutputKeys.METHOD, XMLUtils.findMethod(execInfo.resultType));
			if (!Utils.isVoid(execInfo.contentName)) {
				final String mediaType = RaldaNorURLConnection.guessContentTypeFromName(execInfo.contentName);
				if (!Utils.isVoid(mediaType)) {
					preferredProperties.setProperty(OutputKeys.MEDIA_TYPE, mediaType);
				}
			}
			params.put("transformer.preferred.out.props", preferredProperties);

			createDocTransformer().multiTransform(
					node,
					params,
					new StreamResult(outputStream)
			);

			// Stores "true" or "false". When no parameter decides, shouldWriteTimingComment in
			// doService then appends the timing comment only after XML, HTML or XHTML output.
			request.setAttribute(
					EF_TIMING,
					isXmlContent(response.getContentType())
			);
		} else {
			// Browser details parsed from the request are written into the XSL parameter set,
			// along with the CSRF token-check setting.
			final BrowserInfo info = DetectBrowser.parse(request);
			final Properties  p    = new Properties();
			info.writeTo(p);
			p.setProperty(
					"ef.filter.csrf.tokenCheck",
					Utils.getEfFilterCsrfTokenCheck()
			);

			// getSession(false) does not create a session. The anti-CSRF master token is added
			// only when a session and a CsrfGuard logical session exist and the token is
			// non-empty.
			final HttpSession session = request.getSession(false);
			if (session != null) {
				final CsrfGuard      csrfGuard      = CsrfGuard.getInstance();
				final LogicalSession logicalSession = csrfGuard.getLogicalSessionExtractor().extract(request);
				if (logicalSession != null) {
					final String antiCsrfToken = csrfGuard.getTokenService().getMasterToken(
							logicalSession.getKey()
					);
					if (!Utils.isVoid(antiCsrfToken)) {
						p.setProperty(
								"anti-csrftoken-a2z",
								antiCsrfToken
						);
					}
				}
			}

			params.put("transformer.xsl.parameters", p);

			createDocTransformer().transform(
					node,
					params,
					new StreamResult(outputStream)
			);
		}

		if (getLog().isDebugEnabled()) {
			getLog().debug("document transformed");
		}
	}

	/**
	 * Returns "true" when the content type contains text/xml, text/html or application/xhtml+xml
	 * as a substring. For example, "text/html; charset=UTF-8" gives "true" and "application/json"
	 * gives "false".
	 */
	private static String isXmlContent(final String contentType) {
		final boolean isXmlContent = contentType.contains("text/xml")
				|| contentType.contains("text/html")
				|| contentType.contains("application/xhtml+xml");
		return String.valueOf(isXmlContent);
	}

	/**
	 * Fills the context user only when none is set, so an existing user is kept. It must run after
	 * callRaldaNor, which sets agentID.
	 */
	private static void bindUserToCurrentContext(
			final HttpServletRequest request,
			final ExecutionInfo      execInfo
	) {
		if (ContextUtils.getContext().getUser() == null) {
			// set the user in the context
			ContextUtils.getContext().setUser(ServerUtils.getUserFrom(request, execInfo.agentID));
		}
	}

	/**
	 * Resolves the username from the request and agent id and stores it in execInfo. It then
	 * passes the whole document that owns the target node, with the calling plugin path from the
	 * current context, to the authorization manager before the transform.
	 */
	private void applyACL(
			final HttpServletRequest request,
			final Node               node,
			final ExecutionInfo      execInfo
	) {
		// get the username
		execInfo.username = ServerUtils.getUserFrom(request, execInfo.agentID).getUsername();

		if (getLog().isDebugEnabled()) {
			getLog().debug("applying ACL to Document for username (" + execInfo.username + ")");
		}
		final AuthorizationManager aclManager = locate(AuthorizationManager.class);
		final Document             doc        = (node instanceof Document) ? (Document) node
				: node.getOwnerDocument();
		aclManager.applyACL(doc, execInfo.username, ContextUtils.getContext().getCallingPluginPath());
	}

	/**
	 * Requires exactly one ef:agent element in the SDF; zero or more than one sends an error
	 * response and then throws IllegalStateException. With one agent, it records the agent id,
	 * runs the processor for the `_service` or `_uri` parameter, expands embeds on that agent, and
	 * fills output fields for URI calls.
	 */
	private Node callRaldaNor(
			final HttpServletRequest  request,
			final HttpServletResponse response,
			final Document            document,
			final ExecutionInfo       execInfo
	) throws Exception {
		// extract agentID
		final NodeList list   = document.getElementsByTagName("ef:agent");
		final int      length = list.getLength();

		if (length == 1) {
			final Element agent = (Element) list.item(0);
			execInfo.agentID = agent.getAttribute("id");
			// extract service ID or URI
			final String service   = request.getParameter(SERVICE);
			final boolean isService = !Utils.isVoid(service);
			final String  uri       = request.getParameter(URI);
			execInfo.isUri = !Utils.isVoid(uri);

			if (getLog().isDebugEnabled()) {
				getLog().debug("agent (" + execInfo.agentID + "), service (" + service + "), uri (" + uri + ")"
				);
			}

			// apply change service logic
			final Node result;
			// When both parameters are given, isService still chooses the real URI and the
			// processor flag, while isUri controls output handling.
			if ((isService || execInfo.isUri)) {
				// transform from URI to service
				final String serviceID = Utils.uriToService(service);

				// fill-up logging context
				fillLoggingContext(execInfo.isUri, uri, isService, serviceID);

				// expand service embedding only for get request
				if (!execInfo.isUri && !Utils.isVoid(serviceID)) {
					// skip if it's a submit
					EmbedExpander.expandServiceEmbeds(
							agent,
							serviceID,
							(String) request.getAttribute("ef.current.dom.path"));
					getLog().debug("embedded nodes expanded");
					expandServiceVroot(agent, serviceID);
					getLog().debug("vroot attribute expanded");
				}

				// get URI
				execInfo.realUri = isService ? Utils.serviceToUri(execInfo.agentID, service) : uri;

				if (getLog().isDebugEnabled()) {
					getLog().debug("calling EF Portal with (" + execInfo.realUri + ")");
				}

				// call RaldaNor Processor
				addRequestAttributes(request);
				// The last argument is true whenever `_service` is absent, which here means a pure
				// URI call.
				result = getRaldaNor().process(execInfo.realUri, request, response, !isService);

				// handle post-service-update
				if (result != null && execInfo.isUri) {
					final ActionInfo actionInfo = OutputUtils.getAction(
							request,
							execInfo.realUri,
							result);
					if (ServerUtils.getTargetOutputMode(
							request, actionInfo) != ActionInfo.OutputMode.REST) {
						getLog().debug("calling post-service-update");
						final NodeList nl = result.getOwnerDocument()
								.getElementsByTagName("ef:service-update");
						final int      l  = nl.getLength();
						for (int i = 0; i < l; i++) {
							final Element serviceUpdateElement = (Element) nl.item(i);
							final String serviceUpdateID       = serviceUpdateElement.getAttribute("id");

							getLog().debug("serviceID (" + serviceUpdateID + ")");

							// handle embeds
							EmbedExpander.expandServiceEmbeds(
									agent,
									serviceUpdateID);
							expandServiceVroot(agent, serviceUpdateID);
						}
						getLog().debug("called post-service-update");
					}
				}
			} else {
				// get doc from RaldaNor Processor
				result = getRaldaNor().process(
						null,
						request,
						response,
						false
				);
			}

			// Variable embeds are expanded on every single-agent path, after the processor has
			// run.
			EmbedExpander.expandVariableEmbeds(
					agent,
					request
			);

			// Output settings come from the action only for URI calls; service and plain document
			// requests keep the defaults in ExecutionInfo.
			if (execInfo.isUri) {
				final ActionInfo action = OutputUtils.getAction(
						request,
						execInfo.realUri,
						result);
				updateExecInfo(request, execInfo, action);
			}

			// handle service provider embedding
			if (!execInfo.isUri || execInfo.outputMode != ActionInfo.OutputMode.REST) {
				ServiceProviderExpander.expandServiceProviders(agent);
			}

			return result;
		} else if (length > 1) {
			error(request, response, "Your SDF contains more than one ef:agent root tag");
			throw new IllegalStateException(
					"Your SDF contains more than one ef:agent root tag"
			);
		} else {
			error(request, response, "Your SDF doesn't contain root ef:agent tag");
			throw new IllegalStateException(
					"Your SDF doesn't contain root ef:agent tag"
			);
		}
	}

	/**
	 * Fills the output fields from the action. When the action is null, it falls back to
	 * text/html, no content mode, no action content name and the default charset. A content name
	 * from the context's response properties takes precedence over the action's.
	 */
	private static void updateExecInfo(
			final HttpServletRequest request,
			final ExecutionInfo      execInfo,
			final ActionInfo         action
	) {
		final ResponseProperties respProps = ContextUtils.getContext().getResponseProperties();
		execInfo.resultType = action != null ? action.outputType() : "text/html";
		execInfo.contentMode = action != null ? action.contentMode() : null;
		execInfo.contentName = respProps.getContentName();
		if (execInfo.contentName == null) {
			execInfo.contentName = action != null ? action.contentName() : null;
		}
		execInfo.encoding = action != null
				? action.encoding()
				: Utils.getDefaultCharset().name();
		execInfo.outputMode = ServerUtils.getTargetOutputMode(request, action);
	}

	/**
	 * Appends a copy made by XMLUtils.cloneNode under the document element; a null node adds
	 * nothing.
	 */
	private static void addNode(final Document sdfDocument, final Node node) {
		if (node != null) {
			final Element efAgent = sdfDocument.getDocumentElement();
			efAgent.appendChild(XMLUtils.cloneNode(node, sdfDocument));
		}
	}

	private static void addRequestAttributes(final HttpServletRequest request) {
		request.setAttribute("add.profile", Boolean.TRUE);
		request.setAttribute("add.metadata", Boolean.FALSE);
	}

	/**
	 * Finds the first ef:service with the given id under the agent. For each ef:option of type rfb
	 * inside it, calls the vroot service and writes the returned ef:vroot id and spooler onto the
	 * option as vroot-id and vroot-spooler. An unknown service id returns at once; an option with
	 * no returned ef:vroot only produces a warning.
	 */
	private static void expandServiceVroot(final Element agent, final String serviceId) {
		// check service
		final Element service = findService(agent, serviceId);
		if (service == null) {
			return;
		}

		// check options
		final NodeList options = service.getElementsByTagName("ef:option");
		final int      length  = options.getLength();
		for (int i = 0; i < length; i++) {
			final Element optionElement = (Element) options.item(i);

			if (!isRfb(optionElement)) {
				continue;
			}

			// load option properties
			final String optionId = optionElement.getAttribute("id");
			final String vrootUri = optionElement.getAttribute("vroot");
			final String plugin   = optionElement.getAttribute("plugin");
			final String target   = optionElement.getAttribute("target");

			// check vroot
			getLog().debug("found option id (" + optionId + ") needs translation for vrootUri (" + vrootUri + ")");
			getLog().debug("calling EF Portal service sdf (" + RFB_CREATE_VROOT_SDF + ")"
					+ ", uri (" + RFB_CREATE_VROOT_URI + ")"
					+ ", with vrootUri (" + vrootUri + ")"
					+ ", plugin (" + plugin + ")"
					+ ", target (" + target + ")"
			);

			// generate parameters
			final Map<String, String[]> parameters = new HashMap<>();
			if (!Utils.isVoid(vrootUri)) {
				parameters.put("vrootUri", new String[]{vrootUri});
			}
			if (!Utils.isVoid(plugin)) {
				parameters.put("plugin", new String[]{plugin});
			}
			if (!Utils.isVoid(target)) {
				parameters.put("target", new String[]{target});
			}
			parameters.put("_actionid", new String[]{"submit"});

			// run service
			final Node result = ServiceCallerFactory
					.newCaller(RFB_CREATE_VROOT_SDF, RFB_CREATE_VROOT_URI)
					.execute(parameters)
					.getResult();

			// The result is serialized only at debug level; a serialization failure is logged as a
			// warning and the expansion carries on.
			if (getLog().isDebugEnabled()) {
				try {
					getLog().debug("service sdf (" + RFB_CREATE_VROOT_SDF + ")"
							+ ", uri (" + RFB_CREATE_VROOT_URI + ")"
							+ ", with vrootUri (" + vrootUri + ")"
							+ ", plugin (" + plugin + ")"
							+ ", target (" + target + ")"
							+ " returned: (" + XMLUtils.nodeToString(result) + ")");
				} catch (final IOException | TransformerException e) {
					getLog().warn("unable to print output from service sdf (" + RFB_CREATE_VROOT_SDF + ")"
							+ ", uri (" + RFB_CREATE_VROOT_URI + ")"
							+ ", with vrootUri (" + vrootUri + ")"
							+ ", plugin (" + plugin + ")"
							+ ", target (" + target + ")"
					,
							e
					);
				}
			}

			// parse service ef:vroot
			final Element vrootElement = XMLUtils.getFirstElementByTagName(result, "ef:vroot");
			if (vrootElement == null) {
				getLog().warn("no vroot returned by service sdf (" + RFB_CREATE_VROOT_SDF + ")"
						+ ", uri (" + RFB_CREATE_VROOT_URI + ")"
						+ ", for vrootUri (" + vrootUri + ")"
						+ ", plugin (" + plugin + ")"
						+ ", target (" + target + ")"
						+ " on option id (" + optionId + ")");
			} else {
				final String vrootId      = vrootElement.getAttribute("id");
				final String vrootSpooler = vrootElement.getAttribute("spooler");

				getLog().debug("adding attributes vroot-id (" + vrootId + ") and vroot-spooler (" + vrootSpooler
						+ ") on option id (" + optionId + ")");

				optionElement.setAttribute("vroot-id", vrootId);
				optionElement.setAttribute("vroot-spooler", vrootSpooler);
			}
		}
	}

	/**
	 * Only options whose type attribute is exactly rfb, with matching case, take part in vroot
	 * expansion.
	 */
	private static boolean isRfb(final Element optionElement) {
		return "rfb".equals(optionElement.getAttribute("type"));
	}

	/**
	 * Searches all ef:service descendants of the agent in document order and returns the first
	 * whose id equals the given one, or null. A null id never matches, because getAttribute
	 * returns a string.
	 */
	private static Element findService(final Element agent, final String service) {
		Element       result = null;
		final NodeList services = agent.getElementsByTagName("ef:service");
		final int      length   = services.getLength();
		for (int i = 0; i < length; i++) {
			final Element serviceElement = (Element) services.item(i);
			if (serviceElement.getAttribute("id").equals(service)) {
				result = serviceElement;
				break;
			}
		}
		return result;
	}

	/**
	 * The uri key holds the `_uri` value for URI calls and the service id otherwise; the service
	 * key is added only when `_service` was given.
	 */
	private static void fillLoggingContext(
			final boolean isUri,
			final String uri,
			final boolean isService,
			final String service
	) {
		if (isUri) {
			LoggingContext.getCurrentLoggingContext().add("uri", uri);
		} else {
			LoggingContext.getCurrentLoggingContext().add("uri", service);
		}
		if (isService) {
			LoggingContext.getCurrentLoggingContext().add("service", service);
		}
	}

	/**
	 * Loads and normalizes the SDF named by the request. A missing file name and each kind of load
	 * failure become a RaldaNorProcessException with a generic message, and the cause is logged at
	 * error level.
	 */
	private Document createDocument(final HttpServletRequest request) {
		final String file = ServerUtils.getFileFromRequest(request, false);

		if (Utils.isVoid(file)) {
			throw new RaldaNorProcessException(
					"No filename found for URI '" + request.getRequestURI() + "'"
			);
		}

		if (getLog().isDebugEnabled()) {
			getLog().debug("found document '" + file + "'");
		}

		try {
			// create a new DOMDocument
			final Document xmlDocument = getDocumentFromRequest(request, file);
			// normalize merges adjacent text nodes, so later lookups such as getTextContent see
			// whole text values.
			xmlDocument.normalize();

			// add document in logging context
			addDocumentPathToLoggingContext(request);

			return xmlDocument;
		} catch (final DocumentCreateException dce) {
			if (getLog().isErrorEnabled()) {
				getLog().error("Couldn't create Document", dce);
			}
			throw new RaldaNorProcessException("Could not load Document from specified resource");
		} catch (final SAXException sax) {
			if (getLog().isErrorEnabled()) {
				getLog().error("Document isn't valid", sax);
			}
			throw new RaldaNorProcessException("Specified resource is not a valid XML");
		} catch (final IOException ioe) {
			if (getLog().isErrorEnabled()) {
				getLog().error("Document gave I/O error", ioe);
			}
			throw new RaldaNorProcessException("Specified resource gave an I/O error during XML parsing");
		}
	}

	/**
	 * Records the request's ef.current.dom.path attribute under the sdf key; the same attribute is
	 * passed to the embed expander.
	 */
	private static void addDocumentPathToLoggingContext(final HttpServletRequest request) {
		LoggingContext.getCurrentLoggingContext().add("sdf", request.getAttribute(
				"ef.current.dom.path"));
	}

	/**
	 * Looked up through the inherited locate on every call.
	 */
	private RaldaNor getRaldaNor() {
		return locate(RaldaNor.class);
	}

	/**
	 * Reads the timing setting once at the start; a return of zero means no start time was taken.
	 */
	private static long startTiming(final HttpServletRequest request) {
		long time = 0;
		if (shouldWriteTimingComment(request)) {
			time = System.currentTimeMillis();
		}
		return time;
	}

	/**
	 * Execution information.
	 */
	static class ExecutionInfo {

		/**
		 * Set only when `_service` or `_uri` is given; holds the URI actually passed to the
		 * processor and used to look up the action.
		 */
		private String realUri;

		/**
		 * True when a non-empty `_uri` parameter is present; only then do getTargetNode and the
		 * output steps use the action's output mode.
		 */
		boolean isUri;

		private String username;
		private String agentID;

		/**
		 * Stays NORMAL until updateExecInfo replaces it from the request and action.
		 */
		ActionInfo.OutputMode outputMode = ActionInfo.OutputMode.NORMAL;

		/**
		 * These stay null until updateExecInfo runs; doService passes resultType and encoding to
		 * the response as they are.
		 */
		private String      resultType;
		private ActionInfo.ContentMode contentMode;
		private String      contentName;
		private String      encoding;

	}

}
