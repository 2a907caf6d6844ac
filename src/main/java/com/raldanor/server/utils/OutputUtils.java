package com.raldanor.server.utils;

import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class for manage and decode output.xml results.
 */
public abstract class OutputUtils {

	/*
	 * Exit codes decoded from output.xml results:
	 * -1 = forbidden, 1 = error, 0 = success.
	 */
	public static final int FORBIDDEN = -1;
	public static final int OK = 0;
	public static final int INTERNAL_SERVER_ERROR = 1;

	/**
	 * Utility method for extracting ef:result child Node.
	 * This method controls output.xml structure and accepts
	 * an output.xml with ef:result as root node.
	 * 
	 * @param result
	 *            <code>Node</code> representing an ef:result node.
	 * @return <code>Element</code> RESTful return code ef:output, ef:error,
	 *         ef:login or null value.
	 */
	public static Element getResultChildNode(Node result) {
		Element child = null;

		if (result != null) {
			NodeList childList = result.getChildNodes();

			int length = childList.getLength();
			// Only the first ef:output, ef:login or ef:error is taken, and later children are
			// ignored. ef:profile is skipped silently; other elements are skipped with a warning.
			for (int i = 0; i < length && child == null; ++i) {
				Node node = childList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element) node;

					if ("ef:output".equals(elem.getTagName())) {
						child = elem;
					} else if ("ef:login".equals(elem.getTagName())) {
						child = elem;
					} else if ("ef:error".equals(elem.getTagName())) {
						child = elem;
					} else {
						// check allowed child nodes
						if (!discardedResultChild(elem)) {
							// not allowed, simply log
							if (getLog().isWarnEnabled()) {
								getLog().warn(
										"found '" + elem.getTagName()
												+ "' where not expected, as "
												+ "ef:result child");
							}
						}
					}
				}
			}
		}

		// anyway, if child is null now, log at error level
		if (child == null) {
			// Null is returned, after this log, both for a null result and for a result without an
			// accepted child.
			if (getLog().isErrorEnabled()) {
				getLog().error(
						"Expected <ef:output>, or <ef:error>, or <ef:login> as <ef:result> child");
			}
		}
		return child;
	}

	/*
	 * Defines which http status should be sent to the client considering the
	 * action output mode and the exit code. Outside REST mode the status is
	 * always 200.
	 */
	public static final int defineResponseStatusCode(ActionInfo.OutputMode outputMode, Node targetNode) {
		int statusCode = HttpServletResponse.SC_OK;

		if (outputMode == ActionInfo.OutputMode.REST) {
			int exitCode = decodeExitCode(targetNode);
			// Any exit code other than -1, 0 or 1, for example 2, maps to 500.
			switch (exitCode) {
			case OutputUtils.FORBIDDEN:
				statusCode = HttpServletResponse.SC_FORBIDDEN;
				break;
			case OutputUtils.OK:
				statusCode = HttpServletResponse.SC_OK;
				break;
			case OutputUtils.INTERNAL_SERVER_ERROR:
				statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				break;
			default:
				statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			}
		} else {
			// not REST: status is always OK
			statusCode = HttpServletResponse.SC_OK;
		}

		return statusCode;
	}

	private static boolean discardedResultChild(Element elem) {
		return
		// we discard ef:profile elements only by now
		"ef:profile".equals(elem.getTagName());
	}

	/**
	 * Search and removes all ef:stderr tags inside result tree.
	 * 
	 * @param node
	 *            <code>Node</code> representing a portion of result tree in
	 *            which stderr tag must be not present or has to be removed.
	 * 
	 * @return <code>Node</code> representing a portion of result tree in with
	 *         stderr tag is not present.
	 */
	public static Node getOutputContentNode(final Node node) {
		Node contentNode = node;

		// node must not be null. Any node other than ef:output is returned as the same instance.
		if ("ef:output".equals(node.getNodeName())) {

			final DocumentFragment doc = node.getOwnerDocument()
					.createDocumentFragment();
			final NodeList childs = node.getChildNodes();

			// This always takes item(0) because the child list is live. It shrinks as each child
			// is either removed or moved into the fragment, since appendChild detaches a node from
			// its old parent. A nested ef:output is flattened the same way.
			while (childs.getLength() > 0) {
				final Node child = childs.item(0);

				if (child.getNodeType() == Node.ELEMENT_NODE
						&& "ef:stderr".equals(child.getNodeName())) {
					// remove the node bypassing the child processing
					XMLUtils.removeNode(child);
				} else {
					// use recursive approach to process the children
					doc.appendChild(getOutputContentNode(child));
				}
			}

			// now we can remove the node (with empty children) and return the
			// document fragment copy
			XMLUtils.removeNode(node);
			contentNode = doc;
		}

		return contentNode;
	}

	/**
	 * Allows classes to retrieve action informations both from user request and
	 * from output.xml representation.
	 * 
	 * @param request
	 *            <code>HttpServletRequest</code> provided by the http client
	 * @param uri
	 *            <code>String</code> request uri
	 * @param result
	 *            <code>Node</code> output.xml
	 * @return <code>ActionInfo</code> action informations
	 */
	public static ActionInfo getAction(final HttpServletRequest request,
			final String uri, final Node result) {
		// giving higher priority to query string parameters
		ActionInfo actionInfo = ServerUtils.getActionInfo(
				request.getParameter("_uri"),
				request.getParameter("_actionid"));

		// in case no action was found, then fallback to the output.xml
		// action
		if (actionInfo == null) {
			// Here uri is paired with the action attribute of the result's accepted child, or with
			// null when there is none.
			actionInfo = ServerUtils.getActionInfo(uri,
					getActionName(getResultChildNode(result)));
		}
		return actionInfo;
	}

	/*
	 * Invoked for extracting action name from output.xml.
	 */
	private static String getActionName(final Node output) {
		if (output != null) {
			// DOM returns "" for a missing attribute, so an output without action yields "" rather
			// than null.
			return ((Element) output).getAttribute("action");
		}
		return null;
	}

	/*
	 * Decodes ef:output, ef:error and ef:login, returning the exit code. The
	 * following codes are available: 1 = error; 0 = success; -1 = login; These
	 * codes are used to define a correct http response status.
	 */
	public static int decodeExitCode(Node targetNode) {
		int exitCode = 0;

		// targetNode must not be null. ef:login maps to FORBIDDEN, which REST mode turns into 403.
		if ("ef:login".equals(targetNode.getNodeName())) {
			exitCode = FORBIDDEN;
		} else if ("ef:error".equals(targetNode.getNodeName())) {
			exitCode = INTERNAL_SERVER_ERROR;
		} else if ("ef:output".equals(targetNode.getNodeName())) {
			// we have to read exit-code attribute
			Element output = (Element) targetNode;
			exitCode = XMLUtils.getAttributeAsInt(output, "exit-code", 0,
					getLog());
		} else {
			// TODO do we have other results???
			if (getLog().isErrorEnabled()) {
				getLog().error("Unknow REST tag: '" + targetNode.getNodeName() + "'");
			}
			exitCode = INTERNAL_SERVER_ERROR;
		}
		
		return exitCode;
	}

	private static Log getLog() {
		return LogFactory.getLog(OutputUtils.class);
	}
}
