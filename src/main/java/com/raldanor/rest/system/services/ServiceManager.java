/*
 * Builds ServiceDescription objects from service definition (SDF) documents. getServices loads the
 * whole ef:discovery document through the server and keeps every ef:service not marked hidden.
 * getService first resolves the SDF path and parses it into the store, which must happen before
 * the store is asked for the service. It then finds the file that defines the service, loads that
 * file's document pruned and with its embeds expanded, and returns the first service found, hidden
 * or not.
 */
package com.raldanor.rest.system.services;

import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.rest.RestUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ServiceManager {
	private static final String TRUE = "true";

	private final RaldaNorServer 			server;
	private final SdfTransformer 			transformer;
	private final ServiceDefinitionStore    store;
	
	ServiceManager(RaldaNorServer server, SdfTransformer transformer, ServiceDefinitionStore store) {
		this.server = server;
		this.transformer = transformer;
		this.store = store;
	}
	
	/**
	 * Passes a null service ID, so the document is neither pruned nor embed-expanded, and passes
	 * false so hidden services are left out of the result.
	 */
	ServiceDescription [] getServices(String sdfURL) throws RaldaNorInternalException {

		final Node node = discoverServices(sdfURL, null);
		
		if (RestUtils.log().isDebugEnabled()) {
			RestUtils.log().debug(String.format("sdf: %s ef:discovery Document\n%s", sdfURL, ServiceUtils.documentToString(node.getOwnerDocument())));
		}
		
		return sdf2Services(node.getOwnerDocument(), sdfURL, false);
	}

	/**
	 * Passes true to sdf2Services, so a service marked hidden can still be fetched by its ID; the
	 * result is the first ef:service in the loaded document.
	 */
	ServiceDescription getService(final String sdfURL, final String serviceID) throws RaldaNorInternalException, InvalidSDF, InvalidServiceID {

		final Node node = findService(sdfURL, serviceID);

		if (RestUtils.log().isDebugEnabled()) {
			RestUtils.log().debug(String.format("sdf: %s, id: %s ef:discovery Document\n%s", sdfURL, serviceID, ServiceUtils.documentToString(node.getOwnerDocument())));
		}
		
		final ServiceDescription[] services = sdf2Services(node.getOwnerDocument(), sdfURL, true);
		
		// An empty array means the loaded document held no ef:service element at all, which is
		// reported as an unknown service ID.
		if (services.length == 0) {
			if (RestUtils.log().isWarnEnabled()) {
				RestUtils.log().warn(String.format("Specified Service ID: %s not found", serviceID));
			}			
			throw new InvalidServiceID(serviceID);
		}

		return services[0];
	}
	
	/**
	 * Loads the ef:discovery document for the specified SDF; when a service ID
	 * is given, the document is pruned to that service and its embeds are expanded.
	 * @param sdfURL     the URL of the SDF file.
	 * @param serviceID  the service ID, may be void
	 * @return           the ef:discovery DOM node.
	 */
	private Node discoverServices(final String sdfURL, final String serviceID) 
	throws RaldaNorInternalException {
		
		Node node = server.discoverServices(sdfURL);

		// A void ID skips both pruning and embed expansion, so the full discovery document is
		// returned.
		if (! Utils.isVoid(serviceID)) {
			final Document doc = transformer.pruneDiscoveryDocument(node.getOwnerDocument(), serviceID);
			// A null from the transformer keeps the unpruned node, so expansion below then runs on
			// the full document.
			if (doc != null) {
				node = doc.getDocumentElement();
			}
		
			// Expansion takes the ID relative to its SDF, e.g. "//mail/send" becomes "send".
			server.expandEmbeds(sdfURL, node.getOwnerDocument(), ServiceUtils.fullServiceId2sdfServiceId(serviceID));
		}
		
		return node;
	}

	/**
	 * The agent ID comes from the id attribute of the first ef:agent element, or stays "" when
	 * there is none, and every description built here gets that same value.
	 */
	private ServiceDescription [] sdf2Services(final Document doc, final String sdf, final boolean keepHiddenServices) {
		// get the agent name
		String agentID = "";
		if (RestUtils.log().isDebugEnabled()) {
			RestUtils.log().debug(String.format("sdfURL: %s", sdf));
		}
		
		final NodeList agents = doc.getElementsByTagName(ServiceUtils.TAG_EF_AGENT);
		if (agents.getLength() > 0) 
		{		
			agentID = ((Element)agents.item(0)).getAttribute(ServiceUtils.ATTR_ID);
			if (RestUtils.log().isDebugEnabled()) {
				RestUtils.log().debug(String.format("agentID: %s", agentID));
			}
		}
		
		NodeList serviceNL = doc.getElementsByTagName(ServiceUtils.TAG_EF_SERVICE);
		final int length = serviceNL.getLength();
		
		if (RestUtils.log().isDebugEnabled()) {
			RestUtils.log().debug(String.format("Found %d service definitions", length));
		}
		
		final ArrayList<ServiceDescription> serviceList = new ArrayList<ServiceDescription>();
		for (int i = 0; i < length; ++i) {
			final Element serviceElem  = (Element) serviceNL.item(i);
			
			// getAttribute returns "" when the attribute is absent, so only an exact,
			// case-sensitive "true" hides a service.
			if (keepHiddenServices || (! serviceElem.getAttribute("hidden").equals(TRUE))) {
				serviceList.add(new ServiceDescription(serviceElem, agentID, sdf));
			}
		}
		final ServiceDescription[] services = serviceList.toArray(new ServiceDescription[0]); 	

		if (RestUtils.log().isDebugEnabled()) {
			for (final ServiceDescription service: services) {
				RestUtils.log().debug(service.toString());
			}
		}
		
		return services;
	}
		

	/**
	 * A void server path is an InvalidSDF, and so is an SDF that fails to parse; the parse
	 * exception is logged but not passed on.
	 */
	private Node findService(final String sdfURL, final String serviceID) 
	throws RaldaNorInternalException, InvalidSDF, InvalidServiceID {
		String pathSDF = server.getPath(sdfURL);
		
		if (Utils.isVoid(pathSDF)) {
			RestUtils.log().error(String.format("pathSDF: %s not found", pathSDF));			
			throw new InvalidSDF(sdfURL);
		}
		
		try {
			// Runs before store.getService below, which looks the ID up in this same store.
			store.parseSDF(pathSDF);
		}
		catch (final SdfParsingException spe) {
			RestUtils.log().error(String.format("Failed to parse SDF: %s", sdfURL), spe);			
			throw new InvalidSDF(sdfURL);
		}
		
		if (! Utils.isVoid(serviceID)) {
			final ServiceInfo si = store.getService(serviceID);
			if (si == null) {
				if (RestUtils.log().isErrorEnabled()) {
					RestUtils.log().error(String.format("Service ID: %s not found", serviceID));
				}
				throw new InvalidServiceID(serviceID);
			}
			else {
				// The service's own file replaces the requested SDF path, so the document loaded
				// is the one that defines the service.
				pathSDF = si.getFile();
			}
		}
		
		if (RestUtils.log().isDebugEnabled()) {
			RestUtils.log().debug(String.format("serviceID: %s, pathSDF: %s", serviceID, pathSDF));
		}
		
		// Here discoverServices gets a file path rather than the caller's URL, and also gets the
		// full service ID, which triggers pruning.
		return discoverServices(pathSDF, serviceID);
	}
}
