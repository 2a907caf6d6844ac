/*
 * Prepares service definition documents for discovery. getSdfClone fetches a document through the
 * document cache, pruneDiscoveryDocument cuts a discovery document down to one service, and
 * transform runs the discover.services stylesheet into a fresh DOM. The parser, transformer and
 * cache are injected once and shared by every call. Failures from the cache and the transformer
 * are rethrown as RaldaNorInternalException.
 */
package com.raldanor.rest.system.services;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.DocumentCreateException;
import com.raldanor.rest.RestUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SdfTransformer {
    /**
     * The stylesheet path is fixed when the class loads, from the EF root.
     */
    private final static String SERVICES_XSL = Utils.getEfRoot()
            + "/plugins/rest/lib/xsl/discover.services.xsl";

    /**
     * This stylesheet parameter is passed as "true" on every transform, so hidden services are
     * kept in the output.
     */
    private final static String KEEP_HIDDEN_SERVICES = "keep_hidden_services";

    private final DocParser docParser;

    private final DocTransformer docTransformer;
    private final DocumentCache docCache;

    SdfTransformer(DocParser parser, DocTransformer transformer,
            DocumentCache cache) {
        docParser = parser;
        docTransformer = transformer;
        docCache = cache;
    }

    /**
     * Copies into a new document a shallow import of the first ef:discovery and of its first
     * ef:agent (element and attributes, no children), plus a deep copy of the matching service.
     * Null input returns null. A document without ef:discovery is returned unchanged. With no
     * agent, only the root is kept, and with no matching service, only the root and agent are
     * kept.
     */
    Document pruneDiscoveryDocument(final Document document,
            final String serviceID) {
        if (document == null) {
            return null;
        }
        final NodeList nodeList = document
                .getElementsByTagName("ef:discovery");
        if (nodeList.getLength() <= 0) {
            return document;
        }
        final Element discoveryRoot = (Element) nodeList.item(0);
        final Document newDocument = docParser.newDocument();
        final Element newRootNode = (Element) newDocument.importNode(
                discoveryRoot, false);
        newDocument.appendChild(newRootNode);
        // get the agent
        final NodeList agents = discoveryRoot
                .getElementsByTagName("ef:agent");
        if (agents.getLength() <= 0) {
            return newDocument;
        }
        final Element agentNode = (Element) agents.item(0);
        final Element newAgentNode = (Element) newDocument.importNode(
                agentNode, false);
        newRootNode.appendChild(newAgentNode);
        // find the requested service
        final NodeList services = agentNode
                .getElementsByTagName("ef:service");
        final int length = services.getLength();
        if (length > 0) {
            // The full service id is converted to the SDF's own id form, then compared exactly and
            // case-sensitively with each ef:service id attribute; the first match wins.
            final String sdfServiceId = ServiceUtils
                    .fullServiceId2sdfServiceId(serviceID);
            RestUtils.log().debug("sdfServiceId: " + sdfServiceId);
            for (int i = 0; i < length; ++i) {
                final Element targetService = (Element) services.item(i);
                if (targetService.getAttribute("id").equals(sdfServiceId)) {
                    final Element newTargetService = (Element) newDocument
                            .importNode(targetService, true);
                    newAgentNode.appendChild(newTargetService);
                    return newDocument;
                }
            }
            // not found, return an empty discovery document
            return newDocument;
        } else {
            return newDocument;
        }
    }

    /**
     * The output is written into a new empty document and the input is never modified. The input,
     * the stylesheet source and the xsl parameters travel in the params map. Any exception is
     * rewrapped keeping only its message.
     */
    Document transform(final Document document)
            throws RaldaNorInternalException {
        final Document result = docParser.newDocument();
        final Map<String, Object> params = new HashMap<>();
        params.put("transformer.doc.in",
                new DOMSource(document));
        params.put("transformer.xsl", new StreamSource(
                SERVICES_XSL));
        final Properties xsltParams = new Properties();
        xsltParams.put(KEEP_HIDDEN_SERVICES, Boolean.TRUE.toString());
        params.put("transformer.xsl.parameters", xsltParams);
        try {
            docTransformer.transform(document, params, new DOMResult(result));
        } catch (final Exception exc) {
            throw new RaldaNorInternalException(exc.getMessage());
        }
        return result;
    }

    /**
     * Rewraps DocumentCreateException and appends the offending path to the message to aid
     * diagnosis.
     */
    Document getSdfClone(String path) throws RaldaNorInternalException {
        try {
            return docCache.getDocumentClone(path);
        } catch (DocumentCreateException dce) {
            throw new RaldaNorInternalException(dce.getMessage()
                    + "\nOffending path: " + path);
        }
    }

}
