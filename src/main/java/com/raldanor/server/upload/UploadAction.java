/*
 * Implements a file-upload protocol as a set of actions, one per enum constant, chosen from the
 * first non-empty segment of the request path, with unknown as the fallback. init resolves the
 * target service option, optionally runs an init service that must return an mfu:result, registers
 * session parameters under a fresh sid, and answers with caching, spooler and sid tags.
 * transaction checks ownership and the file name, reuses a cached copy by hash, and opens a
 * transaction id; finish fills the cache and may run a parse service; delete removes one uploaded
 * file; close ends the session. Service calls go through ServiceCaller, and every result travels
 * in a ResponseBag as status, text and DOM node.
 */
package com.raldanor.server.upload;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each constant overrides post with one protocol step. Constants are singletons, so the controller
 * bound through use is stored on the constant itself and read by every later post on that
 * constant.
 */
enum UploadAction {
    /**
     * Opens an upload session. The result is either a built-in default or the init service's
     * mfu:result, extended with system tags and returned to the client.
     */
    init {

        // Resolves all request parameters in its constructor. A blank or unknown target service
        // URI, or a missing option, throws IOException from the constructor, so post fails before
        // anything is written to the response.
        class InitParams {
            private final String initServiceUri;
            private final String initSdfPath;
            private final String windowId;
            /**
             * Raw EF_REUSE_SPOOLER value, passed unchanged to retrieveSpoolerUri.
             */
            private final String efReuseSpooler;
            private final ClientType client;
            private final ServiceInfo targetServiceInfo;

            InitParams(HttpServletRequest req) throws IOException {

                String targetOptionId = req.getParameter(PARAM_TARGET_OPTION_ID);
                String targetServiceUri = req.getParameter(PARAM_TARGET_SERVICE_URI);
                String targetSdfUrl = req.getParameter(PARAM_TARGET_SDF_URL);

                this.windowId = getWindowId(req);
                this.efReuseSpooler = req.getParameter(PARAM_EF_REUSE_SPOOLER);
                // ClientType.FineUploader is the default handed to valueOfIgnoreCase for the
                // client parameter.
                this.client = ClientType.valueOfIgnoreCase(req.getParameter(PARAM_CLIENT), ClientType.FineUploader);
                // The SDF URL is optional; when it is blank, the service is looked up with a null
                // SDF path.
                this.targetServiceInfo = findServiceInfoFromUrl(req, targetSdfUrl, targetServiceUri);

                // The option whose name equals EF_OPTION_ID supplies the init endpoint. Its URI
                // may be blank, which post treats as "no init service".
                OptionInfo opt = getTargetOptionInfo(targetServiceInfo, targetOptionId);
                this.initServiceUri = opt.getEndPointUri();
                this.initSdfPath = opt.getEndPointSdf();
            }

            /**
             * Uses the client's windowId when it is non-blank, and otherwise a random UUID, so an
             * init without a windowId always gets a window id no earlier request has used.
             */
            private String getWindowId(HttpServletRequest req) {
                String wid = req.getParameter(PARAM_WINDOW_ID);
                if (! Utils.isVoid(wid)) {
                    log().debug(String.format("Reading windowId %s from the request", wid));
                } else {
                    wid = UUID.randomUUID().toString();
                    log().debug(String.format("Generating windowId %s", wid));
                }
                return wid;
            }

        }
        // Steps run in a fixed order: resolve parameters, obtain spooler URI and sid, run or skip
        // the init service, then parse, check, register and return session parameters. If init
        // fails, the response carries whatever status and text the failed init left in
        // responseBag.
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            InitParams initParams = new InitParams(req);
            ResponseBag responseBag = new ResponseBag();
            boolean initOk;
            if (log().isDebugEnabled()) {
                log().debug(String.format("Init service %s", initParams.initServiceUri));
            }
            // The spooler URI and sid are obtained before the init service runs. They reach the
            // client and the controller's registry only when init succeeds.
            String spoolerUri = super.controller.retrieveSpoolerUri(initParams.windowId, initParams.efReuseSpooler, initParams.targetServiceInfo);
            String sid = super.controller.generateSID();

            // A blank init URI counts as success. The result is a fresh mfu:result holding a
            // single mfu:protocol element with type="http".
            if (Utils.isVoid(initParams.initServiceUri)) {
                responseBag.resultNode = createResult();
                initOk = true;
            } else {
                ServiceInfo initServiceInfo = findServiceInfoFromPath(initParams.initSdfPath, initParams.initServiceUri);
                initOk =  executeInitService(responseBag, initServiceInfo);
            }
            // Both conditions are needed: executeInitService can return false after setting an
            // error text, and the default branch always sets a node.
            if (responseBag.hasResultNode() && initOk ) {
                UploadSessionParams uploadSessionParams = parseUploadSessionParams(responseBag.resultNode, initParams.windowId, sid, spoolerUri, initParams.client);
                // Referenced parse and cache services are validated now. An unknown one throws
                // IOException at init instead of failing later during transaction or finish.
                checkServices(uploadSessionParams);
                if (log().isDebugEnabled()) {
                    log().debug(String.format("Register upload session parameters:\n%s", uploadSessionParams));
                }
                // After registration, updateResponse edits the same resultNode the parameters were
                // built from: it removes mfu:services and appends the caching, spooler and sid
                // tags.
                super.controller.registerSessionParams(uploadSessionParams);
                updateResponse(responseBag, uploadSessionParams);
            }
            if (log().isDebugEnabled()) {
                log().debug("Init response to the client:\n" + responseBag.result);
            }
            UploadUtils.writeResponse(resp, responseBag.statusCode, responseBag.result);
        }

        // Calls the init service with no parameters. Success requires a document-fragment result
        // with a direct child element named mfu:result, which then replaces the fragment in
        // responseBag. A fragment without that child gets an error text, but the status code stays
        // at its initial 200.
        private boolean executeInitService(ResponseBag responseBag, ServiceInfo initServiceInfo) {
            boolean execOk;
            Map<String, Object> emptyMap = Collections.emptyMap();
            execOk = executeServiceNoXmlParse(responseBag, initServiceInfo.getURI(), initServiceInfo.getFile(), emptyMap);
            if ( execOk ) {
                responseBag.resultNode = getMfuNode(responseBag.resultNode);
                if (! responseBag.hasResultNode()) {
                    responseBag.result = UploadUtils.createResult(UploadUtils.createError("Invalid 'init' xml", "Missing 'mfu:result' root node."));
                }
            }
            return execOk && responseBag.hasResultNode();
        }

        // Each of the three services is optional. Null means not configured and is skipped; an
        // unknown one throws IOException through findServiceInfoFromPath.
        private void checkServices(UploadSessionParams uploadSessionParams) throws IOException {
            checkService(uploadSessionParams.getParseService());
            checkService(uploadSessionParams.getCopyFromCacheService());
            checkService(uploadSessionParams.getCopyToCacheService());
        }

        private void checkService(Service service) throws IOException {
            if ( service != null ) {
                findServiceInfoFromPath(service.getPath(), service.getUri());
            }
        }

        // The order matters. Pruning and tagging change the DOM, and read() must come last so that
        // the serialized string sent to the client includes those changes.
        private void updateResponse(ResponseBag responseBag, UploadSessionParams uploadParams) throws IOException {
            pruneServerSideTags(responseBag.resultNode);
            addSystemTags(responseBag.resultNode, uploadParams);
            responseBag.read();
        }

        // Only the first mfu:services element in document order is removed. The cast holds because
        // both sources of resultNode, getMfuNode and createResult, yield elements.
        private void pruneServerSideTags(Node node) {
            //remove unnecessary XML nodes in the response (such as mfu:services)
            Element element = (Element) node;
            NodeList services = element.getElementsByTagName("mfu:services");
            if ( services.getLength() > 0 ) {
                Element servicesElement = (Element) services.item(0);
                XMLUtils.removeNode(servicesElement);
            }
        }

        private UploadSessionParams parseUploadSessionParams(Node resultNode, String wid, String sid, String spoolerUri, ClientType client) {
            return new UploadSessionParams(wid, sid, client, spoolerUri, resultNode);
        }

        // Tags are appended after any existing children, in the order caching, spooler, sid. Each
        // is created in the result node's own document so it can be appended without importing.
        private void addSystemTags(Node resultNode, UploadSessionParams uploadParams) {
            resultNode.appendChild(createCachingTag(uploadParams.getCaching(), resultNode.getOwnerDocument()));
            resultNode.appendChild(createSpoolerTag(uploadParams.getSpoolerUri(), resultNode.getOwnerDocument()));
            resultNode.appendChild(createSidTag(uploadParams.getSid(), resultNode.getOwnerDocument()));
        }

        // The caching setting is written as its toString() text inside a CDATA section.
        private Element createCachingTag(UploadSessionParams.Caching caching, Document document) {
            Element cachingElem = document.createElementNS("http://www.raldanor.com/2010/MFU", "mfu:caching");
            cachingElem.appendChild(document.createCDATASection(caching.toString()));
            return cachingElem;
        }

        // Default init result used when the target option names no init service.
        private Element createResult() {
            Element result = createMfuResult();
            Element proto = result.getOwnerDocument().createElementNS("http://www.raldanor.com/2010/MFU", "mfu:protocol");
            proto.setAttribute("type", "http");
            result.appendChild(proto);
            return result;
        }

        private Element createSpoolerTag(String spoolerUri, Document document) {
            Element spoolerElem = document.createElementNS("http://www.raldanor.com/2010/MFU", "mfu:spooler");
            spoolerElem.appendChild(document.createCDATASection(spoolerUri));
            return spoolerElem;
        }

        private Element createSidTag(String sid, Document document) {
            Element sidElem = document.createElementNS("http://www.raldanor.com/2010/MFU", "mfu:sid");
            sidElem.appendChild(document.createCDATASection(sid));
            return sidElem;
        }

        private ServiceDefinitionStore serviceStore() {
            return super.controller.serviceStore();
        }

        // Linear search that returns the first option whose name equals optionId exactly, so the
        // match is case-sensitive. A null optionId never matches and ends in the IOException.
        private OptionInfo getTargetOptionInfo(ServiceInfo serviceInfo, String optionId) throws IOException {
            Iterator<OptionInfo> options = serviceInfo.options();
            while (options.hasNext()) {
                OptionInfo opt = options.next();
                if ( opt.name().equals(optionId) ) {
                    return opt;
                }
            }
            throw new IOException(String.format("Target option %s not found in service %s", optionId, serviceInfo.getURI()));
        }

        // A blank SDF URL becomes a null SDF path. Otherwise ServerUtils converts the URL into a
        // path using the request.
        private ServiceInfo findServiceInfoFromUrl(HttpServletRequest req, String sdfUrl, String serviceUri) throws IOException {
            String sdfPath = Utils.isVoid(sdfUrl) ? null : ServerUtils.retrievePathSDF(req, sdfUrl);
            return findServiceInfoFromPath(sdfPath, serviceUri);
        }

        // A blank URI and an unknown URI raise the same IOException message. The store is queried
        // with the possibly null SDF path.
        private ServiceInfo findServiceInfoFromPath(String sdfPath, String serviceUri) throws IOException {
            if (Utils.isVoid(serviceUri)) {
                throw new IOException(String.format("Invalid service URI %s", serviceUri));
            }

            log().debug(String.format("Checking service URI: %s, SDF: %s", serviceUri, sdfPath));
            ServiceInfo serviceInfo = serviceStore().getService(sdfPath, serviceUri);
            if ( serviceInfo == null ) {
                throw new IOException(String.format("Invalid service URI %s", serviceUri));
            }
            return serviceInfo;
        }
    },
    /**
     * Registers one file of a session as a transaction. It tells the client whether the file's
     * content was found in the cache, in which case the transaction attribute is "cached" and not
     * "ok".
     */
    transaction {
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String sid = req.getParameter("sid");
            Spooler spooler = super.controller.getSpooler(sid);
            // An unknown sid gives a 500 "Unknown Session" error rather than an access-denied
            // response.
            if (spooler == null) {
                String message = String.format("Session '%s' has no corresponding spooler on server", sid);
                if (log().isErrorEnabled()) {
                    log().error(message);
                }
                UploadUtils.writeResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, UploadUtils.createError("Unknown Session", message));
            } else if (spooler.belongsTo(ServerUtils.getUserFrom(req))) {
                Element result = createMfuResult();
                String hash = req.getParameter("hash");
                String nameSent = req.getParameter("name");
                // the spooler always uses the native path separator, so foreign separators are converted
                String name = nameSent.replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
                if ( log().isDebugEnabled()) {
                    log().debug(String.format("File name sent %s was transformed to %s", nameSent, name));
                }
                // The converted name must pass UploadUtils.isValidSubpath against the spooler's
                // working directory; otherwise the request gets 400 and no transaction is created.
                if (isValidFilename(spooler, name)) {
                    // The cache check runs before the transaction is created, so the response can
                    // say whether the client still needs to send the file. It assumes the sid
                    // already has registered session parameters.
                    boolean cached = copyCachedFileToSpoolerIfExists(req, super.controller.getSessionParams(sid).getCopyFromCacheService(), spooler, hash, name);
                    // The controller stores the name and hash under this sid. finish and delete
                    // later look them up by the returned tid.
                    String tid = super.controller.newTransaction(sid, name, hash);
                    if ( log().isDebugEnabled()) {
                        log().debug(String.format("New transaction %s for file %s, hash %s", tid, name, hash));
                    }
                    addTransactionInfo(result, tid, cached);
                    ResponseBag responseBag = new ResponseBag();
                    responseBag.read(result);
                    UploadUtils.writeResponse(resp, responseBag.statusCode, responseBag.result);
                } else {
                    UploadUtils.writeResponse(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid file name.");
                }
            } else {
                UploadUtils.writeAccessDenied(resp);
            }
        }

        private boolean isValidFilename(Spooler spooler, String name) {
            return UploadUtils.isValidSubpath(spooler.getWorkingDirectory(), name);
        }

        // The tid is added as a plain text node, while init's system tags use CDATA sections.
        private void addTransactionInfo(Element result, String tid, boolean cached) {
            if ( cached) {
                result.setAttribute("transaction", "cached");
            } else {
                result.setAttribute("transaction", "ok");
            }
            Element tidElem = result.getOwnerDocument().createElementNS("http://www.raldanor.com/2010/MFU", "mfu:tid");
            tidElem.appendChild(result.getOwnerDocument().createTextNode(tid));
            result.appendChild( tidElem);
        }

        // Works only when caching is enabled and a non-blank hash was sent. The hash is used
        // directly as the file name in the cache directory and must pass isValidSubpath against
        // it. It returns true whenever the cached file exists, even when the "ef.junit.test"
        // request attribute causes the copy to be skipped.
        private boolean copyCachedFileToSpoolerIfExists(HttpServletRequest req, Service copyFromCacheService, Spooler spooler, String hash, String name) throws IOException {
            if (UploadUtils.isCaching() && ! Utils.isVoid(hash)) {
                log().debug(String.format("Checking hash (%s) in cache directory", hash));
                File file = new File(UploadUtils.getCacheDirectory(), hash);
                if ( UploadUtils.isValidSubpath(new File(UploadUtils.getCacheDirectory()), hash) && file.exists()) {
                    if ( log().isDebugEnabled()) {
                        log().debug(String.format("Copying file (%s) from cache to (%s)", file, new File(spooler.getWorkingDirectory(), name)));
                    }
                    if ( req.getAttribute("ef.junit.test") == null) {
                        copyCachedFileToSpooler(copyFromCacheService, file, spooler, name);
                    }
                    return true;
                } else {
                    log().debug(String.format("File (%s) is not in cache directory so asking to send it", file));
                }
            }
            return false;
        }

        // With no copy-from-cache service, the file is copied directly into the working directory.
        // Otherwise the service gets the absolute cache path as source, the relative name as
        // destination, and the spooler URI. Only a 403 or 500 status raises IOException; any other
        // status counts as success.
        private void copyCachedFileToSpooler(Service copyFromCacheService, File file, Spooler spooler, String name) throws IOException {
            if ( copyFromCacheService == null) {
                copyFromCache(file, new File(spooler.getWorkingDirectory(), name));
            } else {
                ResponseBag responseBag = new ResponseBag();
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("source", file.getAbsolutePath());
                parameters.put("destination", name);
                parameters.put(PARAM_EF_REUSE_SPOOLER, spooler.getURI());
                executeService(responseBag, copyFromCacheService.getUri(), copyFromCacheService.getPath(), parameters);
                if (responseBag.statusCode == HttpServletResponse.SC_FORBIDDEN || responseBag.statusCode == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                    throw new IOException(String.format("Service '%s' failed to copy '%s' to spooler", copyFromCacheService.getUri(), file));
                }
            }
        }

        // Parent folders are created first because the name may contain subfolders, for example
        // "docs/a.txt" needs "docs" to exist.
        private void copyFromCache(File source, File destination) throws IOException {
            mkdirs(destination.getParentFile());
            copy(source, destination);
        }

        // The exists check comes first because File.mkdirs returns false for a folder that already
        // exists, which would otherwise be reported as a failure.
        private void mkdirs(File folder) throws IOException {
            if (!folder.exists() && ! folder.mkdirs()) {
                throw new IOException(String.format("Unable to create folder (%s)", folder));
            }
        }
    },
    /**
     * Completes a transaction. It fills the cache from the uploaded file, then runs the session's
     * parse service if the file name matches it.
     */
    finish {
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String sid = req.getParameter("sid");
            UploadSessionParams uploadParams = super.controller.getSessionParams(sid);
            // A missing or unknown tid gives a null lookup and the "Missing Parameter" error.
            TransactionData uploadData = super.controller.getTransactionData(sid, req.getParameter("tid"));
            if ( uploadData != null) {
                // The spooler is found from the URI stored with the transaction, not from the sid.
                Spooler spooler = spoolerRepository().getSpooler(uploadData.getSpoolerUri());
                if ( spooler != null) {
                    if (spooler.belongsTo(ServerUtils.getUserFrom(req))) {
                        // Caching happens before parsing, so the cache receives the file as it
                        // sits in the spooler before the parse service runs.
                        copyFileToCacheIfCaching(uploadParams.getCopyToCacheService(), uploadData, spooler);
                        ResponseBag responseBag = new ResponseBag();
                        Service parseService = uploadParams.getParseService();
                        parseIfRequested(parseService, uploadData.getName(), spooler, responseBag);
                        UploadUtils.writeResponse(resp, responseBag.statusCode, responseBag.result);
                    } else {
                        UploadUtils.writeAccessDenied(resp);
                    }
                } else {
                    UploadUtils.writeResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, UploadUtils.createError("Internal Error", "Your request does not belong to a known session"));
                }
            } else {
                UploadUtils.writeResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, UploadUtils.createError("Missing Parameter", "Your request does not contain mandatory transaction identifier"));
            }
        }

        // The parse service runs only when it is configured and its matches accepts the file name.
        // It gets the spooler URI and the relative path. In all other cases the client receives
        // mfu:result with finish="done".
        private void parseIfRequested(Service parseService, String filename, Spooler spooler, ResponseBag responseBag) throws IOException {
            if ( parseService != null && parseService.matches(filename)) {
                if (log().isDebugEnabled()) {
                    log().debug(String.format("Service (%s) is executed to parse file (%s)", parseService.getUri(), filename));
                }
                Map<String, Object> parameters = new HashMap<>();
                parameters.put(PARAM_EF_REUSE_SPOOLER, spooler.getURI());
                parameters.put("path", filename);
                executeService(responseBag, parseService.getUri(), parseService.getPath(), parameters);
            } else {
                Element result = createMfuResult();
                result.setAttribute("finish", "done");
                responseBag.read(result);
                log().debug(String.format("No parsing is required for file %s", filename));
            }
        }

        // Works only when caching is on, the transaction has a hash, the hash passes
        // isValidSubpath, and no cache file with that hash exists. So the first upload of a given
        // hash fills the cache and later ones leave it unchanged.
        private void copyFileToCacheIfCaching(Service copyToCacheService, TransactionData uploadData, Spooler spooler) throws IOException {
            if (UploadUtils.isCaching() && uploadData.getHash() != null) {
                File dest = new File(UploadUtils.getCacheDirectory(), uploadData.getHash());
                if ( UploadUtils.isValidSubpath(new File(UploadUtils.getCacheDirectory()), uploadData.getHash()) && ! dest.exists()) {
                    if (copyToCacheService == null) {
                        // Without a service, the file is copied only if it exists in the working
                        // directory; a missing source is silently skipped.
                        File source = new File(spooler.getWorkingDirectory(), uploadData.getName());
                        if (source.exists()) {
                            copy(source, dest);
                            if (log().isDebugEnabled()) {
                                log().debug(String.format("File (%s) copied to cache as (%s)", source, dest));
                            }
                        }
                    } else {
                        if (log().isDebugEnabled()) {
                            log().debug(String.format("Executing service (%s) to copy file (%s) into cache as (%s)", copyToCacheService.getUri(), uploadData.getName(), dest.getPath()));
                        }
                        // Here the source is the relative name and the destination is the cache
                        // path, the reverse of the transaction copy. The service's response is
                        // discarded.
                        Map<String, Object> parameters = new HashMap<>();
                        parameters.put("source", uploadData.getName());
                        parameters.put("destination", dest.getPath());
                        parameters.put(PARAM_EF_REUSE_SPOOLER, spooler.getURI());
                        executeService(new ResponseBag(), copyToCacheService.getUri(), copyToCacheService.getPath(), parameters);
                    }
                }
            }
        }
    },
    /**
     * Removes one uploaded file, then calls deleteEmptySubtree with the working directory and the
     * relative name, then forgets the transaction. If any step throws, removeTransactionData is
     * not reached, so the tid stays registered and the client gets a 500.
     */
    delete {
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String sid = req.getParameter("sid");
            String tid = req.getParameter("tid");
            TransactionData uploadData = super.controller.getTransactionData(sid, tid);
            if (uploadData != null) {
                Spooler spooler = spoolerRepository().getSpooler(uploadData.getSpoolerUri());
                if (spooler != null) {
                    if (spooler.belongsTo(ServerUtils.getUserFrom(req))) {
                        File targetFile = new File(spooler.getWorkingDirectory(), uploadData.getName());
                        try {
                            Files.deleteIfExists(targetFile.toPath());
                            UploadUtils.deleteEmptySubtree(spooler.getWorkingDirectory(), uploadData.getName());
                            super.controller.removeTransactionData(sid, tid);
                            UploadUtils.writeResponse(resp, HttpServletResponse.SC_OK);
                        } catch (Exception exc) {
                            log().error(String.format("Error removing file (%s)", targetFile), exc);
                            UploadUtils.writeResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, UploadUtils.createError("Internal Error", "Error deleting the file."));
                        }
                    } else {
                        UploadUtils.writeAccessDenied(resp);
                    }
                } else {
                    UploadUtils.writeResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, UploadUtils.createError("Internal Error", "Your request refers to an upload session with no valid spooler."));
                }
            } else {
                UploadUtils.writeResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, UploadUtils.createError("Missing Parameter", "Your request does not contain a valid transaction identifier"));
            }
        }
    },
    /**
     * Only a spooler owned by someone else blocks closing. A sid with no spooler still reaches
     * removeSession, and the cleanup parameter is passed to it unchanged, even when null.
     */
    close {
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String sid = req.getParameter("sid");
            String cleanup = req.getParameter("cleanup");
            Spooler spooler = super.controller.getSpooler(sid);
            if (spooler != null && ! spooler.belongsTo(ServerUtils.getUserFrom(req))) {
                UploadUtils.writeAccessDenied(resp);
                return;
            }
            log().debug(String.format("Closing upload session (%s)", sid));
            super.controller.removeSession(sid, cleanup);
            UploadUtils.writeResponse(resp, HttpServletResponse.SC_OK);
        }
    },
    /**
     * Reports the unmatched action name that actionFor stored under ERROR_KEY.
     */
    unknown {
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            UploadUtils.writeResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    UploadUtils.createError("Unknown Action", String.format("Action '%s' is unknown", req.getAttribute(ERROR_KEY))));
        }
    };

    /**
     * Request parameter names. PARAM_EF_REUSE_SPOOLER is also the key under which the spooler URI
     * is passed to the copy and parse services.
     */
    static final String PARAM_TARGET_OPTION_ID = "EF_OPTION_ID";
    static final String PARAM_TARGET_SERVICE_URI = "EF_SERVICE_URI";
    static final String PARAM_TARGET_SDF_URL = "EF_SDF_URL";
    static final String PARAM_EF_REUSE_SPOOLER = "EF_REUSE_SPOOLER";
    static final String PARAM_WINDOW_ID = "windowId";
    static final String PARAM_CLIENT = "client";

    /**
     * Bound by use and read by every post except unknown's, so it must be set before post is
     * called.
     */
    private UploadController controller;

    private static final String ERROR_KEY = "error.key";

    abstract void post(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    /**
     * Carries one response: status (default 200), text (default empty) and optional DOM node.
     * Helpers fill it in step by step before writeResponse sends status and text.
     */
    static class ResponseBag {
        private int statusCode = HttpServletResponse.SC_OK;
        private String result = "";
        private Node resultNode = null;

        /**
         * If serialization fails, the text becomes an error, the status becomes 500, and
         * resultNode keeps its previous value.
         */
        void read(Node node) throws IOException {
            try {
                this.result = XMLUtils.nodeToString(node);
                this.resultNode = node;
            } catch(TransformerException e) {
                result = UploadUtils.createError("Serializing Result", e.getMessage());
                this.statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
        }

        /**
         * Re-serializes the current node after DOM edits; it does nothing when there is no node.
         */
        void read() throws IOException {
            if ( hasResultNode()) {
                read(resultNode);
            }
        }

        boolean hasResultNode() {
            return resultNode != null;
        }
    }



    /**
     * Returns the same constant, so selecting, binding and posting can be chained.
     */
    UploadAction use(UploadController controller) {
        this.controller = controller;
        return this;
    }

    SpoolerRepository spoolerRepository() {
        return controller.spoolerRepository();
    }

    /**
     * Calls the service, then serializes a successful fragment result into the bag's text. On
     * failure the bag keeps the error text and status set by executeServiceNoXmlParse.
     */
    void executeService(ResponseBag responseBag, String serviceUri, String sdfPath, Map<String, Object> parameters) throws IOException {
        executeServiceNoXmlParse(responseBag, serviceUri, sdfPath, parameters);
        if ( responseBag.hasResultNode()) {
            responseBag.read();
        }
        if (log().isDebugEnabled()) {
            log().debug(String.format("Executed service (%s) from SDF (%s), result:\n%s", serviceUri, sdfPath, responseBag.result));
        }
    }

    /**
     * Temporarily replaces the context request with a wrapper whose getPathTranslated returns
     * sdfPath, so code reading it during the call sees the service's SDF. The finally block
     * restores the original request even if execute throws. It returns true only for a
     * document-fragment result. ef:error sets 500 with the first ef:title and ef:message texts,
     * and ef:login sets 403. Any other result returns false and leaves the bag untouched.
     */
    boolean executeServiceNoXmlParse(ResponseBag responseBag, String serviceUri, String sdfPath, Map<String, Object> parameters) {
        HttpServletRequest request = ContextUtils.getContext().getRequest();
        ContextUtils.getContext().setRequest(new HttpServletRequestWrapper(request) {
            @Override
            public String getPathTranslated() {
                return sdfPath;
            }
        });
        try {
            ServiceCaller caller = ServiceCallerFactory.newCaller(null, serviceUri);
            Node result = caller.execute(Utils.convertValuesToStringArray(parameters)).getResult();
            if (result.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                responseBag.resultNode = result;
                return true;
            } else if (result.getNodeType() == Node.ELEMENT_NODE) {
                if ("ef:error".equals(result.getNodeName())) {
                    Element error = (Element) result;
                    String title = error.getElementsByTagName("ef:title").item(0).getTextContent();
                    String message = error.getElementsByTagName("ef:message").item(0).getTextContent();
                    responseBag.statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                    responseBag.result = UploadUtils.createResult(UploadUtils.createError(title, message));
                } else  if ("ef:login".equals(result.getNodeName())) {
                    responseBag.statusCode = HttpServletResponse.SC_FORBIDDEN;
                    responseBag.result = UploadUtils.createResult(UploadUtils.createError("Unauthorized Access", "You must login to use this service"));
                }
            }
        } finally {
            ContextUtils.getContext().setRequest(request);
        }
        return false;
    }

    /**
     * Checks only the direct children and returns the first element whose qualified name is
     * exactly "mfu:result". It returns null otherwise, including when there are no children.
     */
    Node getMfuNode(Node result) {
        if (result.hasChildNodes()) {
            for (int i = 0; i < result.getChildNodes().getLength(); i++) {
                Node node = result.getChildNodes().item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE && "mfu:result".equals(node.getNodeName())) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Each call builds a new DOM document whose root is mfu:result in the MFU namespace, so
     * results never share a document.
     */
    Element createMfuResult() {
        Document document = controller.parser().newDocument();
        Element result = document.createElementNS("http://www.raldanor.com/2010/MFU", "mfu:result");
        document.appendChild(result);
        return result;
    }

    /**
     * Constants with bodies have their own classes, so getClass gives each action its own logger.
     */
    Log log() {
        return LogFactory.getLog(getClass());
    }

    /**
     * Overwrites any existing destination file.
     */
    void copy(File source, File dest) throws IOException {
        Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Matching is by exact constant name. For example, "/finish" maps to finish, while "/Finish",
     * "/foo" and "/" map to unknown; for "/foo", "foo" is stored under ERROR_KEY for unknown's
     * message.
     */
    static UploadAction actionFor(HttpServletRequest req) {
        String name = nameFor(req);
        try {
            return valueOf(name);
        } catch (IllegalArgumentException iae) {
            req.setAttribute(ERROR_KEY, name);
            return unknown;
        }
    }

    /**
     * Skips empty segments from leading or doubled slashes, so "//init/x" yields "init". A path
     * with no segments yields the empty string.
     */
    private static String nameFor(HttpServletRequest req) {
        for (String part : req.getPathInfo().split("/")) {
            if (!part.isEmpty()) {
                return part;
            }
        }
        return "";
    }
}
