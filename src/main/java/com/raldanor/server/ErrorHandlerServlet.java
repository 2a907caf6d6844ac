/*
 * Builds the XML document that an error page is rendered from. It creates a fresh DOM, stored on
 * the request, and adds an ef:system-error element. That element gets the failing request URI, the
 * servlet error message (as parsed ef:error XML when possible, otherwise as text) and, if an
 * exception was recorded, its stack trace; rules from the authorization manager are then applied.
 * Unless the request is flagged as REST, an xml-stylesheet processing instruction pointing at the
 * configured error layout is put ahead of the root element. Stylesheet parameters are extended
 * with browser details and the CSRF token-check setting.
 */
package com.raldanor.server;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.browser.BrowserInfo;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;

public class ErrorHandlerServlet extends XSLTServlet {

    private static final long serialVersionUID = 309777599829230832L;

    /**
     * Default layout path; the ${EF_ROOT} placeholder is resolved by Utils.expand in
     * getErrorLayoutURI, and the whole value can be replaced by the ef.error.layout property.
     */
    private static final String DEFAULT_LAYOUT = "${EF_ROOT}" + File.separator + "lib" + File.separator + "xsl" + File.separator
            + "com.raldanor.error.xsl";

    private static final String SERVLET_ERROR_MSG = "javax.servlet.error.message";

    static final String SERVLET_ERROR_URI = "javax.servlet.error.request_uri";

    static final String EF_SYSTEM_ERROR = "ef:system-error";

    static final String REQUEST_URI_ATTR = "request-uri";

    static final String EF_MESSAGE = "ef:message";

    static final String EF_DETAILS = "ef:details";

    @Override
    protected DOMSource createXMLSource(final HttpServletRequest request) {
        // getDocument must run before addErrors, because addErrors looks up the ef:system-error
        // element that getDocument appended.
        final Document document = this.getDocument(request);
        this.addErrors(document, request);
        return this.createSource(request, document);
    }

    private DOMSource createSource(final HttpServletRequest request, final Document document) {
        // The request attribute ef.current.dom.path, which may be absent, becomes the source's
        // system ID.
        return new DOMSource(document, (String) request.getAttribute("ef.current.dom.path"));
    }

    private String getRequestURI(final HttpServletRequest request) {
        final String requestURI = (String) request.getAttribute(SERVLET_ERROR_URI);
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("requestURI (" + requestURI + ")");
        }
        return requestURI;
    }

    private String getErrorMessage(final HttpServletRequest request) {
        String errorMessage = (String) request.getAttribute(SERVLET_ERROR_MSG);
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("detailsMessage (" + errorMessage + ")");
        }

        // A missing message becomes the empty string, so the message element created from it
        // always holds a text node rather than failing on null.
        if (errorMessage == null)
            errorMessage = "";

        return errorMessage;
    }

    private Throwable getThrowable(final HttpServletRequest request) {
        final Throwable throwable = (Throwable) request.getAttribute("javax.servlet.error.exception");
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("throwable (" + throwable + ")");
        }
        return throwable;
    }

    @Override
    protected Source createXSLSource(final HttpServletRequest request) {
        return null;
    }

    @Override
    protected Map<String, Object> createTransformationParams(final DOMSource xmlSource, final HttpServletRequest request,
            final Source xslSource) {
        final Map<String, Object> params = super.createTransformationParams(xmlSource, request, xslSource);

        // Reuses the parameter set the superclass may already have made, creating and registering
        // one if not, so browser info and the CSRF flag are added to the same Properties the
        // transformer receives.
        Properties p = (Properties) params.get("transformer.xsl.parameters");
        if (p == null) {
            p = new Properties();
            params.put("transformer.xsl.parameters", p);
        }

        final BrowserInfo info = DetectBrowser.parse(request);
        info.writeTo(p);

        p.setProperty("ef.filter.csrf.tokenCheck", Utils.getEfFilterCsrfTokenCheck());

        return params;

    }

    private void addErrors(final Document document, final HttpServletRequest request) {
        final NodeList errors = document.getElementsByTagName(EF_SYSTEM_ERROR);
        // Takes the first ef:system-error element, which is the one getDocument just appended.
        final Element error = (Element) errors.item(0);

        error.setAttribute(REQUEST_URI_ATTR, this.getRequestURI(request));

        Element messageElement = createErrorMessageElement(document, this.getErrorMessage(request));
        error.appendChild(messageElement);
        // Details are only added when the container recorded an exception; a message-only error
        // gets no ef:details element.
        if (this.getThrowable(request) != null) {
            final Element detailsElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_DETAILS);
            detailsElement.appendChild(document.createTextNode(this.getStackTraceAsString(this.getThrowable(request))));
            error.appendChild(detailsElement);
        }

        // Applies ACL rules for the current user and the calling plugin path after all error
        // content is in place, so the added elements are covered as well.
        applyACL(document, request);

    }

    /**
     * Creates the element under error message containing the cause of the error
     * itself. If it can be parsed as XML (identifying the root tag
     * &lt;ef:error&gt;), then it itself is the message element; otherwise, it is
     * placed inside an ef:message element.
     */
    private Element createErrorMessageElement(final Document document, final String message) {
        final Node messageInnerNode = createErrorMessageInnerNode(document, message);

        Element messageElement;
        // A message such as <ef:error code="x">...</ef:error> parses to an element named ef:error,
        // which then replaces the ef:message wrapper; plain text such as "Not found" is wrapped
        // inside ef:message instead.
        if ("ef:error".equals(messageInnerNode.getNodeName())) {
            messageElement = (Element) messageInnerNode;
        } else {
            messageElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_MESSAGE);
            messageElement.appendChild(messageInnerNode);
        }
        return messageElement;
    }

    /**
     * Attempts to parse the {@link String} message as XML. If successful,
     * returns the imported Node; otherwise returns the whole error as a text
     * Node.
     */
    private Node createErrorMessageInnerNode(final Document document, final String message) {
        Node result = null;
        // Parsing is only tried when the text contains "<ef:error " with its trailing space, so
        // ordinary messages never go through the parser.
        if (message != null && message.contains("<ef:error ")) {
            // there may be XML, try to parse it
            try {
                // The parsed root is imported deeply, because a node from another document cannot
                // be appended to this one directly.
                result = document.importNode(createDocParser().parse(new InputSource(new StringReader(message))).getDocumentElement(),
                        true);
            } catch (Exception e) {
                // A parse failure is logged and swallowed; result stays null, and the raw message
                // is used as text below.
                getLog().warn(
                        "Error message seems to contain XML, but an error occurred during parsing. Error message:\n" + message);
            }
        }
        if (result == null)
            result = document.createTextNode(message);
        return result;
    }

    private Document getDocument(final HttpServletRequest request) {
        final Document document = this.getCurrentDocument(request);
        final Element error = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_SYSTEM_ERROR);
        // Appends under an existing root if there is one; otherwise ef:system-error becomes the
        // root element itself.
        if (document.getDocumentElement() != null) {
            document.getDocumentElement().appendChild(error);
            if (getLog().isDebugEnabled()) {
                getLog().debug("appended system-error to: " + document.getDocumentElement());
            }
        } else {
            document.appendChild(error);
            getLog().debug("appended system-error to: root");
        }

        // The layout instruction is added for normal requests and removed for REST requests, so
        // REST callers get the bare XML.
        if (isLayoutRequested(request)) {
            insertLayoutProcessingInstruction(document);
        } else {
            removeLayoutProcessingInstruction(document);
        }

        return document;

    }

    private void insertLayoutProcessingInstruction(final Document document) {
        final String layoutURI = getErrorLayoutURI();
        // When no readable layout is found, nothing is inserted and the document keeps no
        // stylesheet reference.
        if (layoutURI != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("loaded system error layout (" + layoutURI + ")");
            }

            // Any existing stylesheet instruction is removed first, so the document never carries
            // two.
            removeLayoutProcessingInstruction(document);

            final ProcessingInstruction piStylesheet = document.createProcessingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\""
                    + layoutURI + "\"");
            // Inserting before the first child puts the instruction in the prolog, ahead of the
            // root element, where xml-stylesheet instructions belong.
            document.insertBefore(piStylesheet, document.getFirstChild());
        }
    }

    private String getErrorLayoutURI() {
        final String path = Utils.getProperty("ef.error.layout", DEFAULT_LAYOUT);

        if (!Utils.isVoid(path)) {
            // jar: URIs are returned as they are, without any existence check, since they cannot
            // be checked as files.
            if (path.startsWith("jar:"))
                return path;

            File file = new File(Utils.expand(path));
            try {
                // Canonicalizing resolves relative parts and links; if that fails with an
                // IOException, the plain absolute path is used instead.
                file = file.getCanonicalFile();
            } catch (IOException ioe) {
                file = file.getAbsoluteFile();
            }
            // Returns null when the path is void, missing or unreadable, which tells the caller to
            // skip the layout.
            if (file.exists() && file.canRead())
                return file.getAbsolutePath();
        }
        return null;
    }

    private void removeLayoutProcessingInstruction(final Document document) {
        final NodeList children = document.getChildNodes();
        final int length = children.getLength();
        for (int i = 0; i < length; ++i) {
            final Node node = children.item(i);
            if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                final ProcessingInstruction pi = (ProcessingInstruction) node;
                if (pi.getTarget().equalsIgnoreCase("xml-stylesheet")) {
                    // Only the first xml-stylesheet instruction is removed; returning at once also
                    // avoids walking the live child list after it has shrunk.
                    document.removeChild(pi);
                    return;
                }
            }
        }
    }

    private Document getCurrentDocument(final HttpServletRequest request) {
        final Document document = this.createDocParser().newDocument();
        // The new document is published on the request as ef.current.dom so that other code
        // handling this request can reach it.
        request.setAttribute("ef.current.dom", document);
        this.getLog().debug("created empty document");
        return document;

    }

    private boolean isLayoutRequested(final HttpServletRequest request) {
        // A request counts as REST when the EF_REST_REQUEST attribute is present, whatever its
        // value.
        return (request.getAttribute("EF_REST_REQUEST") == null);
    }

    private Document applyACL(final Document document, final HttpServletRequest request) {
        return this.authorizationManager().applyACL(document, this.getUsername(request), ContextUtils.getContext().getCallingPluginPath());
    }

    private String getUsername(final HttpServletRequest request) {
        return ServerUtils.getUserFrom(request).getUsername();
    }

    private AuthorizationManager authorizationManager() {
        return this.locate(AuthorizationManager.class);
    }

}
