/*
 * Holds one upload session's fixed identity (window id, session id, client type, spooler URI) and
 * its caching mode, which comes from UploadUtils.getCachingIndex and not from XML. Optional parse,
 * copy-to-cache and copy-from-cache services are read from an mfu XML node at construction, and
 * each stays null when its element is absent.
 */
package com.raldanor.server.upload;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class UploadSessionParams {

    /**
     * Caching modes; the constant names appear as they stand in toString output.
     */
    enum Caching {
        none,
        hash,
        timestamp
    }

    private final String wid;
    private final String sid;
    private final ClientType client;
    private final String spoolerUri;
    private Service parseService;
    private Service copyToCacheService;
    private Service copyFromCacheService;
    private final Caching caching;

    UploadSessionParams(String wid, String sid, ClientType client, String spoolerUri, Node mfuNode) {
        this.wid = wid;
        this.sid = sid;
        this.client = client;
        this.spoolerUri = spoolerUri;
        caching = UploadUtils.getCachingIndex();
        // With no node, all three services remain null.
        if (mfuNode != null) {
            findServices((Element) mfuNode);
        }
    }

    /**
     * Only the first mfu:services element is used, and getElementsByTagName searches all
     * descendants, so a nested element matches as well.
     */
    private void findServices(Element element) {
        final NodeList services = element.getElementsByTagName("mfu:services");
        if (services.getLength() > 0) {
            final Element servicesElement = (Element) services.item(0);
            parseService = createService(servicesElement, "mfu:parse");
            copyToCacheService = createService(servicesElement, "mfu:copy-to-cache");
            copyFromCacheService = createService(servicesElement, "mfu:copy-from-cache");
        }
    }

    /**
     * Builds the service from the first descendant with the tag, or returns null when there is
     * none.
     */
    private static Service createService(Element element, String tag) {
        final NodeList list = element.getElementsByTagName(tag);
        return list.getLength() > 0 ? Service.newService((Element) list.item(0)) : null;
    }

    public String getWid() {
        return wid;
    }

    public String getSid() {
        return sid;
    }

    public ClientType getClientType() {
        return client;
    }

    public String getSpoolerUri() {
        return spoolerUri;
    }

    public Service getParseService() {
        return parseService;
    }

    public Service getCopyFromCacheService() {
        return copyFromCacheService;
    }

    public Service getCopyToCacheService() {
        return copyToCacheService;
    }

    public Caching getCaching() {
        return caching;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName() + " (\n");
        sb.append("\twid (" + getWid() + ")\n");
        sb.append("\tsid (" + getSid() + ")\n");
        sb.append("\tspoolerUri (" + getSpoolerUri() + ")\n");
        sb.append("\tcaching (" + getCaching() + ")\n");
        sb.append("\tparseService (" + getParseService() + ")\n");
        sb.append("\tcopyFromCacheService (" + getCopyFromCacheService() + ")\n");
        sb.append("\tcopyToCacheService (" + getCopyToCacheService() + ")\n");
        sb.append(")");
        return sb.toString();
    }
}
