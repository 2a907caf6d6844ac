package com.raldanor.rest.system.services;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.Utils;
import com.raldanor.rest.RestUtils;
import com.raldanor.server.EmbedExpander;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.utils.ServerUtils;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class interacts with the RaldaNor Engine, by proxing the embedded server
 *
 *
 */
class RaldaNorServer {

    /**
     * Fake service id
     */
    private static final String FAKE_SERVICE_ID = "//a/a";

    /**
     * The local RaldaNor engine
     */
    private final RaldaNor raldaNor;

    /**
     * The request manager as EF main actor
     */
    private final RequestManager requestManager;

    /**
     * The EF services configuration
     */
    private final ServiceDefinitionStore serviceDefinitionStore;

    /**
     * The SDF transformers, used to transform SDF into an XML Document
     */
    private final SdfTransformer sdfTransformer;

    /**
     * The Authorization Manager
     */
    private final AuthorizationManager authorizationManager;

    /**
     * Package protected constructor
     *
     * @param efEngine - the local RaldaNor engine
     * @param manager - the request manager
     * @param store - the EF services configuration
     * @param transformer - the SDF transformer
     * @param theauthorizationManager - the authorization manager
     */
    RaldaNorServer(final RaldaNor efEngine, final RequestManager manager,
            final ServiceDefinitionStore store, final SdfTransformer transformer,
            final AuthorizationManager theauthorizationManager) {
        this.raldaNor = efEngine;
        this.requestManager = manager;
        this.serviceDefinitionStore = store;
        this.sdfTransformer = transformer;
        this.authorizationManager = theauthorizationManager;
    }

    /**
     * Implements authentication
     *
     * @param sdfURL - the complete SDF URL
     * @param serviceURI - the service URI, the fake service of the SDF is used if void
     * @param request - the current request
     * @param credentials - user credentials
     * @throws InvalidCredentials - if authentication fails
     */
    void authenticate(final String sdfURL, String serviceURI, final ServiceDiscoveryServletRequest request, Credentials[] credentials)
            throws InvalidCredentials, RaldaNorInternalException, InvalidServiceID {
        // A null array counts as no credentials. The request is still processed, just with no
        // extra parameters.
        if (credentials == null) {
            credentials = new Credentials[0];
        }
        // Row 0 holds names and row 1 values, index-aligned, and they are added to the request
        // before processing.
        final String[][] nameValues = credentialsAsArray(credentials);
        request.addParameters(nameValues[0], nameValues[1]);

        // Without a service URI, the SDF's reserved fake service is processed. It exists only to
        // trigger authentication.
        if (Utils.isVoid(serviceURI)) {
            serviceURI = ServiceUtils.sdfURL2ServiceURI(sdfURL, FAKE_SERVICE_ID);
        }

        final Node result = this.process(sdfURL, serviceURI, request);
        // Success or failure is decided from the result node of the processed request.
        ResultReader.checkAuthenticated(result, credentials);
    }

    /**
     * Transforms the passed credentials in an arrays of names and values
     *
     * @param credentials
     * @return the passed credentials in an arrays of names and values
     */
    private static String[][] credentialsAsArray(final Credentials[] credentials) {
        // Two parallel rows of equal length. An empty input gives two empty rows.
        final String[][] array = new String[2][credentials.length];
        for (int i = 0; i < credentials.length; i++) {
            final Credentials c = credentials[i];
            array[0][i] = c.getName();
            array[1][i] = c.getValue();
        }
        return array;
    }

    /**
     * Binds supplied user to the current context
     *
     * @param request
     */
    private static void bindUserToCurrentContext(final HttpServletRequest request) {
        // An existing context user is never replaced. A user is set only when none is bound yet.
        if (ContextUtils.getContext().getUser() == null) {
            ContextUtils.getContext().setUser(ServerUtils.getUserFrom(request));
        }
    }

    /**
     * Returns and enriches the XML DOM of the given sdf
     *
     * @param sdfURL - the sdf URL
     * @return the root element of the transformed SDF document
     */
    Node discoverServices(final String sdfURL) throws RaldaNorInternalException {
        final ServiceDiscoveryServletRequest request = this.requestManager.request(sdfURL);

        final String pathSDF = request.getPathTranslated();
        Document document;
        document = this.sdfTransformer.getSdfClone(pathSDF);

        /*
         * Wraps the DOM document root node in an ef:discovery node, needed to 'inject' ef:embed nodes
         */
        final Element discoveryElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:discovery");
        // replaceChild returns the old root, which is re-attached under ef:discovery. The result
        // is ef:discovery wrapping the original root.
        final Node oldRoot = document.replaceChild(discoveryElement, document.getDocumentElement());
        discoveryElement.appendChild(oldRoot);

        // Applies ACL to the retrieved node
        try {
            // The user must be bound before the ACL step. The ACL uses the request user's name and
            // the plugin root found from the SDF path.
            bindUserToCurrentContext(request);
            document = authorizationManager.applyACL(sdfTransformer.transform(document), ServerUtils.getUserFrom(request).getUsername(),
                    Utils.findPluginRoot(pathSDF));

            return document.getDocumentElement();
        } catch (final Exception e) {
            if (RestUtils.log().isErrorEnabled()) {
                RestUtils.log().error(String.format("transforming sdf: %s", pathSDF), e);
            }
            // Any transform or ACL failure is logged with the SDF path and rethrown carrying only
            // the original message.
            throw new RaldaNorInternalException(e.getMessage());
        }
    }

    /**
     * Expands the embeds of the first ef:agent node of the given document
     */
    void expandEmbeds(final String sdfURL, final Document document, final String serviceID) {
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("Service: %S in SDF: %s", serviceID, sdfURL));
        }

        // retrieves the ef:agent node of the given service id
        final NodeList agents = document.getElementsByTagName("ef:agent");
        // Without an ef:agent there is nothing to expand, and the shared context is left
        // untouched.
        if (agents.getLength() <= 0) {
            if (RestUtils.log().isInfoEnabled()) {
                RestUtils.log().info(String.format("no agent nodes found for %s in %s", serviceID, sdfURL));
            }

            return;
        }

        // Sets this SDF's request and fresh response properties in the shared context before
        // expanding. They remain set after the call returns.
        final ServiceDiscoveryServletRequest request = this.requestManager.request(sdfURL);
        ContextUtils.getContext().setRequest(request);
        ContextUtils.getContext().setResponseProperties(new ResponseProperties());

        // expand all the embeds of the EF agent
        EmbedExpander.expandServiceEmbeds((Element) agents.item(0), serviceID);
    }

    /**
     * Process a request body
     *
     * @param serviceURI - Service URI
     * @param sdfURL - the sdf URL
     * @param request - the current ServiceDiscoveryServletRequest
     * @return result node
     * @throws RaldaNorInternalException if processing fails
     */
    private Node process(final String sdfURL, final String serviceURI, ServiceDiscoveryServletRequest request)
            throws RaldaNorInternalException, InvalidServiceID {
        // A null request is replaced by one built for the SDF URL.
        if (null == request) {
            request = this.requestManager.request(sdfURL);
        }
        final String efServiceURI;

        // Check and normalize the serviceURI only if it is
        // not in the form: <Plugin>/<SDF>/<Service>
        efServiceURI = normalizeURI(serviceURI);
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("SDF URL: %s - SDF path: %s - ServiceURI: %s", sdfURL, request.getPathTranslated(), efServiceURI));
        }

        // Flags the request as an internal call before it reaches the engine, which uses the
        // response from the current context.
        request.setAttribute("call.within.raldanor", Boolean.TRUE);
        ContextUtils.getContext().setRequest(request);
        ContextUtils.getContext().setResponseProperties(new ResponseProperties());

        // The context must hold this request and fresh response properties before this call, as
        // set just above.
        final Node node = this.raldaNor.process(efServiceURI, request, ContextUtils.getContext().getResponse(), false);

        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("serviceURI: %s,  Node:\n%s", efServiceURI, ServiceUtils.documentToString(node.getOwnerDocument())));
        }

        /*
         * An exception is thrown if the service is not defined. There is a particular use case: if the
         * serviceURI is the dummy reserved service (//a/a), the authentication will be triggered, and
         * result in a success. Here though, the processing of the request will fail (since the service
         * with reserved ID is not meant to be executed) and it will reach this step with a valid response,
         * but yet with a null service URI.
         */
        if ((this.serviceDefinitionStore.getService(efServiceURI) == null)
                && !efServiceURI.equals(ServiceUtils.sdfURL2ServiceURI(sdfURL, FAKE_SERVICE_ID))) {
            if (RestUtils.log().isErrorEnabled()) {
                RestUtils.log().error(String.format("Standard EF Portal service: %s not found", efServiceURI));
            }
            // Any undefined service fails here except the SDF's own fake service, which is used
            // only for authentication.
            throw new InvalidServiceID(efServiceURI);
        }

        return node;
    }

    /**
     * Implements the serviceURI normalization
     *
     * @param serviceURI
     * @return the serviceURI normalization
     */
    private static String normalizeURI(final String serviceURI) {
        // Normalizes to a leading "//". For example, "p/s" and "/p/s" become "//p/s", "//p/s" is
        // kept, and null stays null.
        if (null == serviceURI) {
            return null;
        } else if (serviceURI.startsWith("///") // Extra leading slashes:
                                             // keeps only the part from the
                                             // last "//" on.
        ) {
            // Cuts from the last "//" onward, so "///p/s" becomes "//p/s". Any earlier "//"
            // segment is dropped too, as in "///x//p/s" giving "//p/s".
            return serviceURI.substring(serviceURI.lastIndexOf("//"));
        } else if (serviceURI.startsWith("//")) {
            return serviceURI;
        } else if (serviceURI.startsWith("/")) {
            return "/" + serviceURI;
        } else {
            return "//" + serviceURI;
        }
    }

    /**
     * Retrieves the actual path for a given sdf.
     *
     * @param sdfURL - the sdf URL.
     * @return the actual sdf path.
     */
    String getPath(final String sdfURL) {
        // The path is resolved through a request built for the same SDF URL.
        return ServerUtils.retrievePathSDF(this.requestManager.request(sdfURL), sdfURL);
    }
}
