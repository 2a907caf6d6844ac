/*
 * Serves downloads whose data lives on a remote agent by pairing two HTTP requests through a
 * shared map of pending request IDs. A client request is checked for spooler, file, ownership,
 * path and plugin, registered under a new ID in downloadReqs, and a DownloadService is executed so
 * that the agent posts the file back to this servlet with the ID in an "EFDownloadID" header. The
 * agent's posting thread writes the bytes straight into the waiting client's response and releases
 * that request's semaphore, which lets the blocked client thread finish. Normal downloads wait
 * once, up to two minutes. Streaming downloads re-run the service in a loop and advance the offset
 * after each post until the stream fails, goes inactive or its entry is removed.
 */
package com.raldanor.server.download;

import com.raldanor.common.User;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.ConfiguredServlet;
import com.raldanor.server.browser.BrowserInfo;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.services.multipart.BufferedServletInputStream;
import com.raldanor.server.utils.ServerUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Download manager for files served by remote agents: a client download request
 * runs a DownloadService, and the agent posts the file data back with a
 * "downloadResponse" query string, identified by the request ID.
 */
public class RemoteDownloadManager extends AbstractDownloadManager {

    /**
     * Longest time, 2 * 60 * 1000 = 120000 ms, that a normal client request blocks waiting for the
     * agent to finish posting the file before its entry is dropped.
     */
    private static final long DOWNLOAD_FINALIZATION_TIMEOUT = 2 * 60 * 1000;

    /**
     * Minimum size, 4 * 1024 = 4096 bytes, of the first streamed chunk sent to a non-raw client;
     * shorter chunks are padded with filler bytes up to this size.
     */
    private static final int FIRST_STREAMING_PAYLOAD_MINSIZE = 4 * 1024;

    /**
     * Filler byte used to pad the first streamed chunk and to probe the client connection when an
     * agent post carries no data.
     */
    private static final byte DEFAULT_FILLER_CHAR = (byte) 27; // ESC

    /**
     * Source of the random half of each request ID built by getUniqueID.
     */
    private static final Random RANDOM = new SecureRandom();

    //
    // Pending download requests, keyed by their unique request ID
    //
    private final Map<String, DownloadRequestAttributes> downloadReqs = Collections.synchronizedMap(new HashMap<>());

    /**
     * Executor that runs each DownloadService; both the normal and the streaming paths reach it
     * through the package-visible execute method.
     */
    private final ServiceExecutor itsExecutor = Utils.locate(ServiceExecutor.class);

    /**
     * Agent posts are told apart from client requests only by the query string, so a client
     * request whose query is "downloadResponse" would be handled as an agent post.
     */
    @Override
    public void executeDownload(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        if (isDownloadResponse(request)) {
            handleAgentRequest(request, response);
        } else {
            handleClientRequest(request, response);
        }
    }

    /**
     * Reports agent posts as part of a request sequence, using the same query-string test as
     * executeDownload.
     */
    @Override
    public boolean recognizeRequestSequence(final HttpServletRequest request) {
        return isDownloadResponse(request);
    }

    /**
     * Matches only the exact query "downloadResponse" or one beginning with "downloadResponse&":
     * "downloadResponse&id=1" matches, while "downloadResponseX" and a null query do not.
     */
    private static boolean isDownloadResponse(final HttpServletRequest request) {
        final String queryString = request.getQueryString();
        return queryString != null && (queryString.equals("downloadResponse") || queryString.startsWith("downloadResponse&"));
    }

    @VisibleForTesting
    String getServletURI(final HttpServletRequest clientRequest) {
        final String servletURI = clientRequest.getScheme() + "://" + clientRequest.getServerName() + ":" + clientRequest.getServerPort() + "/" + Utils.getRootContext() + clientRequest.getServletPath();
        getLog().debug("Download servlet URI (" + servletURI + ")");
        return servletURI;
    }

    /**
     * Runs on the client's request thread and keeps that request open until the agent's data has
     * been written into clientResponse by another thread. After the ID is registered, the success,
     * service-error and I/O-failure paths below remove it from downloadReqs, so later agent posts
     * for it are refused.
     */
    private void handleClientRequest(final HttpServletRequest clientRequest, final HttpServletResponse clientResponse) throws IOException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Download REQuest from (" + clientRequest.getRemoteAddr() + ")");
        }
        //
        // Retrieve spooler file
        //
        final StringBuffer fileSB = new StringBuffer();
        // fileSB is an out-parameter: retrieveSpoolerFile fills it with the requested file name
        // while returning the spooler.
        final Spooler spooler = retrieveSpoolerFile(clientRequest, clientResponse, fileSB);
        // A null spooler means retrieval failed for one of several reasons: a missing file, an
        // unknown spooler, an ownership refusal, or a false result from retrieveSpoolerUriFile.
        // This branch then reports 400 Bad Request.
        if (spooler == null) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("No spooler from this request URI (" + clientRequest.getRequestURI() + ")");
            }
            ConfiguredServlet.error(clientRequest, clientResponse, "No spooler from this request URI (" + clientRequest.getRequestURI() + ")", null, HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        final String file = fileSB.toString();
        // A void file name ends the request with 404 before any ID is registered or any service
        // runs.
        if (Utils.isVoid(file)) {
            if (getLog().isErrorEnabled()) {
                getLog().error("File parameter is missing - Request URI (" + clientRequest.getRequestURI() + ")");
            }
            clientResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "File parameter is missing!");
            return;
        }

        //
        // We perform a security check on the provided parameters!
        //
        if (!isValidFilePath(file)) {
            // Path and plugin rejections answer 403 before an ID is registered, so no agent post
            // can be accepted for them.
            clientResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid file requested for download.");
            return;
        }
        // The _plugin value checked here is later forwarded, trimmed, to the service by
        // setAttributes2DownloadService.
        if (!isValidPlugin(clientRequest.getParameter("_plugin"))) {
            clientResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid parameter.");
            return;
        }

        //
        // Is this a streaming request?
        //
        final boolean isStreaming = isStreaming(clientRequest);
        // The start offset goes both into the attributes and into the service, so the agent's
        // first request and the offset bookkeeping begin at the same position.
        final long offset = streamingOffset(clientRequest);

        if (getLog().isDebugEnabled()) {
            getLog().debug("Spooler URI (" + spooler.getURI() + ") - File (" + file + ") - Streaming (" + isStreaming + ") - Offset (" + offset + ")");
        }

        //
        // Do Download REQuest handling
        //
        final DownloadRequestAttributes attributes = createDownloadRequestAttributes(clientRequest, clientResponse, isStreaming, offset, file);
        final String reqID = getUniqueID(); // this is the Request ID
        // The ID must be in downloadReqs before the service runs, because the agent's post can
        // arrive during execute and is answered with 404 if the ID is unknown.
        downloadReqs.put(reqID, attributes);
        if (getLog().isDebugEnabled()) {
            getLog().debug("Download REQuest management - Request ID (" + reqID + ")");
        }

        //
        // Prepare DownloadService object
        //
        DownloadService ds = createService(clientRequest, spooler, file, fileSize(clientRequest), getServletURI(clientRequest), reqID, attributes.streamInactivityTimeout(), isStreaming, offset);
        // The service carries the request ID and the callback URI from getServletURI; the agent
        // needs both to address its post.
        setAttributes2DownloadService(ds, clientRequest);
        setEnvironment2DownloadService(ds, clientRequest);

        // The content type is set before any agent data is written to clientResponse, while
        // headers can still change.
        setContentType(clientResponse, file, isStreaming, spooler);

        // In streaming mode, handleClientRequestStreaming removes the entry when its loop ends, so
        // the service-error branch here does not remove it again.
        if (isStreaming) {
            //
            // Repeatedly run the service until the stream ends, fails or goes inactive
            //
            try {
                // Reassigned because execute returns the service object that is inspected for
                // errors.
                ds = handleClientRequestStreaming(reqID, ds);
                if (ds.hasErrors()) {
                    handleServiceError(clientRequest, clientResponse, reqID, attributes, ds);
                }
            } catch (final ServiceExecuteException see) {
                handleExecutionError(clientRequest, clientResponse, reqID, see);
            } catch (final IOException ioe) {
                // An I/O failure while reporting a service error still drops the pending entry, so
                // a late agent post is refused.
                downloadReqs.remove(reqID);
                throw ioe;
            }
        } else {
            //
            // Run download service
            //
            try {
                // For a normal download one execution is enough; the agent then posts the whole
                // file in a single request handled by handleAgentRequest.
                ds = execute(ds);
                if (ds.hasErrors()) {
                    // Removing the ID first means any post the agent still sends gets 404 instead
                    // of writing into a response already used for the error.
                    downloadReqs.remove(reqID);
                    handleServiceError(clientRequest, clientResponse, reqID, attributes, ds);
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Request ID (" + reqID + ") - file (" + attributes.getFile() + ") - No errors. Finalization timeout (" + DOWNLOAD_FINALIZATION_TIMEOUT + ") ms");
                    }
                    //
                    // Normal Request still pending, so wait for completion of
                    // send-back (with timeout)
                    // Wake up in one of 2 cases: - the sendBackFile() finished
                    // its job (notifySynch) - the download timeout is expired
                    attributes.waitSynch(DOWNLOAD_FINALIZATION_TIMEOUT);
                    // The entry is removed whether the agent woke this thread or the wait timed
                    // out after 120000 ms; after a timeout, a later post for this ID is refused.
                    downloadReqs.remove(reqID);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Request ID (" + reqID + ") - file (" + attributes.getFile() + ") - Woken up");
                    }
                }
            } catch (final ServiceExecuteException see) {
                // Reports the executor failure; handleExecutionError also drops the pending entry.
                handleExecutionError(clientRequest, clientResponse, reqID, see);
            } finally {
                // A spooler marked with FM_DOWNLOAD_ARCHIVE metadata is deleted once the normal
                // download ends, whether it succeeded or failed, and a failed delete is only
                // logged; this cleanup exists only in the non-streaming branch.
                if (spooler.getMetadata("FM_DOWNLOAD_ARCHIVE") != null) {
                    try {
                        getLog().debug(String.format("Deleting Spooler used for download: %s", spooler.getURI()));
                        spoolerRepository().delete(spooler);
                    } catch (final ServiceExecuteException e) {
                        getLog().warn(String.format("Unable to delete Spooler used for download: %s", spooler.getURI()), e);
                    }
                }
            }
        }
    }

    /**
     * Resolves the spooler and file name and sends an error to the client before several of its
     * null returns: 404 for a missing file or an unknown spooler, and 403 when the spooler does
     * not belong to the authenticated user.
     */
    private Spooler retrieveSpoolerFile(final HttpServletRequest req, final HttpServletResponse resp, final StringBuffer fileSB) throws IOException {
        String uri = null;
        String file = null;

        final StringBuffer uriSB = new StringBuffer("");
        // retrieveSpoolerUriFile fills both buffers; when it returns false, this method returns
        // null without sending a response itself.
        if (!retrieveSpoolerUriFile(req, resp, uriSB, fileSB)) {
            return null;
        }
        if ((fileSB != null) && (uriSB != null)) {
            file = fileSB.toString();
            uri = uriSB.toString();
        }
        getLog().debug("Spooler URI (" + uri + ") - File (" + file + ")");

        if (Utils.isVoid(file)) {
            getLog().error("File not specified in spooler (" + uri + ")");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The file to download has not been specified!");
            return null;
        }

        //
        // Get Spooler
        //
        final Spooler spooler = spoolerRepository().getSpooler(uri);
        if (spooler == null) {
            getLog().error("Spooler URI (" + uri + ") does not exist");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Spooler reference does not exist!");
            // spooler is null here, so this returns null like the other failures.
            return spooler;
        }

        //
        // Check that the authenticated user may access the spooler
        //
        getLog().debug("Spooler Agent (" + spooler.getAgent() + ")");
        // The user is resolved for the spooler's agent name and given that agent's authority from
        // the session before belongsTo checks ownership.
        final User authUser = ServerUtils.getUserFrom(req, spooler.getAgent().getName());
        authUser.use(ServerUtils.getAuthority(spooler.getAgent(), req.getSession()));

        if (getLog().isDebugEnabled()) {
            getLog().debug("Authenticated User (" + authUser.getUsername() + ") - Spooler owner (" + spooler.getOwnerName() + ")");
        }
        if (!spooler.belongsTo(authUser)) {
            getLog().error("User (" + authUser.getUsername() + ") is not allowed to download file from spooler (" + spooler.getURI() + ")");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorized to download the requested file");
            return null;
        }

        return spooler;
    }

    /**
     * Logs the service's error message and forwards it to the client through sendErrorMessage.
     */
    private void handleServiceError(final HttpServletRequest clientRequest, final HttpServletResponse clientResponse, final String reqID, final DownloadRequestAttributes attributes, final DownloadService ds) throws IOException {
        final String errorMsg = ds.getErrorMessage();
        if (getLog().isErrorEnabled()) {
            getLog().error("Request ID (" + reqID + ") - file (" + attributes.getFile() + ") - Error in executing the DownloadService:\n" + errorMsg);
        }
        sendErrorMessage(clientRequest, clientResponse, errorMsg);
    }

    private void sendErrorMessage(final HttpServletRequest clientRequest, final HttpServletResponse clientResponse, final String errorMsg) throws IOException {
        // Messages that already contain an "<ef:error " element pass through unchanged; any other
        // text gets a prefix, so "disk full" becomes "Error found handling the request:\ndisk
        // full".
        final String message = errorMsg.contains("<ef:error ") ? errorMsg : "Error found handling the request:\n" + errorMsg;
        ConfiguredServlet.error(clientRequest, clientResponse, message);
    }

    /**
     * Dropping the entry here means a post the agent still sends for this ID is answered with 404.
     */
    private void handleExecutionError(final HttpServletRequest clientRequest, final HttpServletResponse clientResponse, final String reqID, final ServiceExecuteException see) throws IOException {
        if (getLog().isErrorEnabled()) {
            getLog().error("Service execution gave an error", see);
        }
        downloadReqs.remove(reqID);
        ConfiguredServlet.error(clientRequest, clientResponse, "Error found handling the request:\n" + see.getMessage());
    }

    private DownloadRequestAttributes createDownloadRequestAttributes(final HttpServletRequest clientRequest, final HttpServletResponse clientResponse, final boolean doStream, final long offset, final String file) {
        // Streaming attributes carry the start offset, the configured inactivity timeout and the
        // raw flag; normal attributes take fixed values from newNormalAttributes.
        if (doStream) {
            return DownloadRequestAttributes.newStreamingAttributes(clientRequest, clientResponse, file, offset, streamInactivityTimeout(), rawStreaming(clientRequest));
        }

        return DownloadRequestAttributes.newNormalAttributes(clientRequest, clientResponse, file);
    }

    /**
     * Copies into the service environment each request parameter that is not a reserved download
     * parameter and that passes isValidPropertyName; for a multi-valued parameter, getParameter
     * yields only its first value.
     */
    private void setEnvironment2DownloadService(final DownloadService service, final HttpServletRequest request) {
        final Enumeration<String> params = request.getParameterNames();
        String paramName;
        while (params.hasMoreElements()) {
            paramName = params.nextElement();
            if (!DOWNLOAD_PARAMETERS.contains(paramName)) {
                if (Utils.isValidPropertyName(paramName)) {
                    service.setEnv(paramName, request.getParameter(paramName));
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Set DownloadService extra environment variable - name(" + paramName + ") - value (" + request.getParameter(paramName) + ")");
                    }
                }
            }
        }
    }

    private void setAttributes2DownloadService(final DownloadService service, final HttpServletRequest request) {
        // When present, the client's Authorization header is copied to the service as an attribute
        // of the same name.
        final String authorization = request.getHeader("Authorization");
        if (!Utils.isVoid(authorization)) {
            service.setAttribute("Authorization", authorization);
            getLog().debug("HTTP Authorization header set for DownloadService");
        }

        if (!Utils.isVoid(request.getParameter("_plugin"))) {
            // Only a non-void _plugin is copied, trimmed, under "ef.download.plugin"; " abc " is
            // stored as "abc".
            service.setAttribute("ef.download.plugin", request.getParameter("_plugin").trim());
        }
    }

    /**
     * Client-side streaming loop: each pass executes the service, waits for the agent thread to
     * post a chunk and release the semaphore, then moves the service offset to the one the agent
     * thread computed. The loop stops on a service error, a wait timeout, detected inactivity, an
     * interrupt during the sleep, or removal of reqID by the agent thread. Before returning
     * normally, it removes the entry.
     */
    private DownloadService handleClientRequestStreaming(final String reqID, DownloadService service) throws ServiceExecuteException {
        final DownloadRequestAttributes attributes = downloadReqs.get(reqID);

        boolean timeExpired = false;
        final long streamInactivityTime = streamInactivityTimeout();
        final long streamSleepTime = streamSleepTime();
        final long streamSleepTimeData = streamSleepTimeData();

        long now = System.currentTimeMillis();
        // The inactivity deadline starts one inactivity period from now and moves forward only
        // when a pass transfers bytes.
        long inactivityDeadline = now + streamInactivityTime;

        while (downloadReqs.containsKey(reqID) && !timeExpired) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Executing DownloadService Request ID(" + reqID + ")- file (" + service.getFile() + ") - offset (" + service.getOffset() + ")");
            }
            service = execute(service);
            if (getLog().isDebugEnabled()) {
                getLog().debug("DownloadService Executed - Request ID(" + reqID + ")- file (" + service.getFile() + ")");
            }
            if (service.hasErrors()) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("DownloadService has errors - Request ID(" + reqID + ")- file (" + service.getFile() + "): exit code (" + service.exitCode() + ")");
                }
                break;
            }

            // wait for agent synch
            timeExpired = !attributes.waitSynch(attributes.streamInactivityTimeout());
            // waitSynch returns false when no post arrives within the attributes' timeout, which
            // ends the loop; an interrupt during the wait counts as a post. The offset read here
            // was set by resetStreaminInformation before its release, so the next execution asks
            // for the following bytes.
            service.setOffset(attributes.getOffset());
            service.resetBuffers();

            // check the inactivity timeout
            now = System.currentTimeMillis();

            // With an inactivity time of 60000 ms, a pass that moves 4096 bytes sets the deadline
            // to now + 60000; passes that move 0 bytes keep the old deadline until now reaches it,
            // and then the loop ends.
            if (attributes.getLastTransferredBytes() > 0) {
                inactivityDeadline = now + streamInactivityTime;
            } else if (now >= inactivityDeadline) {
                timeExpired = true;
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Request ID(" + reqID + ")- file (" + attributes.getFile() + ") - Inactive state detected");
                }
            }

            // The pause between passes is streamSleepTimeData after a pass that carried data and
            // streamSleepTime after an empty one.
            if (downloadReqs.containsKey(reqID) && !timeExpired) {
                long sleeptime = streamSleepTime;
                if (attributes.getLastTransferredBytes() > 0) {
                    sleeptime = streamSleepTimeData;
                }
                try {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Request ID(" + reqID + ") - file (" + service.getFile() + ") - Sleep for (" + sleeptime + ") ms");
                    }
                    // An interrupt during the sleep ends the loop rather than re-running the
                    // service.
                    Thread.sleep(sleeptime);
                } catch (final InterruptedException ie) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Request ID(" + reqID + ") - file (" + service.getFile() + ") - Thread interrupted", ie);
                    }
                    break;
                }
            }
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("END - Request ID (" + reqID + ") - reqID exists? (" + downloadReqs.containsKey(reqID) + ") - file (" + service.getFile() + ") - bytes read (" + (attributes.getOffset() - 1) + ") - TimeExpired (" + timeExpired
                    + ") - Service has errors (" + service.hasErrors() + ")");
        }
        // Removing the entry makes later agent posts for this ID answer 404 and spares the caller
        // a second removal when it reports errors.
        downloadReqs.remove(reqID);
        return service;
    }

    /**
     * Runs the service through the located executor and casts the result back; the returned
     * object, not the argument, holds the outcome.
     */
    @VisibleForTesting
    DownloadService execute(final DownloadService service) throws ServiceExecuteException {
        return (DownloadService) itsExecutor.execute(service);
    }

    /**
     * Package-visible factory for the DownloadService, taking the callback URI and the request ID
     * that identify the agent's later post.
     */
    @VisibleForTesting
    DownloadService createService(final HttpServletRequest userRequest, final Spooler spooler, final String file, final long fileSize, final String uri, final String uniqueID, final long inactiveTime, final boolean doStreaming, final long offset) {
        return new DownloadService(userRequest, this, spooler, file, fileSize, uri, uniqueID, inactiveTime, doStreaming, offset);
    }

    /**
     * Handles data sent back by an agent for a pending request: the request ID, the
     * offset the data starts from, the stream to read and the Content-Length of the
     * data.
     */
    void handleAgentRequest(final String reqID, final String offset, final InputStream stream, final String contentLength) throws IOException {
        //
        // Check if the ReqID is expected
        //
        if (!downloadReqs.containsKey(reqID)) {
            // The ID is checked again here because this method can also be called directly, not
            // only through the servlet-level overload; an unknown ID is ignored after a warning.
            if (getLog().isWarnEnabled()) {
                getLog().warn("Download RESponse management - Request ID (" + reqID + ") - not found");
            }
            return;
        }

        final DownloadRequestAttributes dra = downloadReqs.get(reqID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("Download RESponse management - Request ID (" + reqID + ") - file (" + dra.getFile() + ")");
        }

        // Streaming posts leave the entry in place so the client loop can run again; normal posts
        // remove it first, so a normal download accepts only one post.
        if (dra.isStreaming()) {
            try {
                handleAgentRequestStreaming(reqID, offset, stream, dra);
            } catch (final IOException exc) {
                // A failure in the streaming handler drops the entry, which ends the client loop
                // at its next check, and is then rethrown to the caller.
                downloadReqs.remove(reqID);
                if (getLog().isErrorEnabled()) {
                    getLog().error("Request ID (" + reqID + ") - file (" + dra.getFile() + ") - Error in serviceDownloadStream", exc);
                }
                throw exc;
            }
        } else {
            //
            // Remove server-side "response handling thread data" from Map
            //
            downloadReqs.remove(reqID);

            //
            // Send back the response
            //
            try {
                // The file is written into the client's response from this agent thread while the
                // client thread is blocked in waitSynch.
                sendBackFile(reqID, dra.getFile(), stream, contentLength, dra.getResponse());
            } finally {
                //
                // Wake up server-side "response handling thread" (waiting on semaphore!) -
                // ONLY FOR NORMAL REQUESTS
                //
                dra.notifySynch();
            }
        }
    }

    /**
     * Agent-facing entry point: reads the request ID from the "EFDownloadID" header and answers
     * 404 when the ID is not pending. Otherwise it hands the FileOffset header, the body stream
     * and the Content-Length header to the overload and answers 200.
     */
    private void handleAgentRequest(final HttpServletRequest agentRequest, final HttpServletResponse agentResponse) throws IOException {
        //
        // Retrieve request info exactly as sent by the DownloadService...
        //
        final String reqID = agentRequest.getHeader("EFDownloadID");
        //
        // Check if the ReqID is expected
        //
        if (!downloadReqs.containsKey(reqID)) {
            getLog().warn("Download RESponse management - from host (" + agentRequest.getRemoteAddr() + ") - Request ID (" + reqID + ") - not found");
            agentResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        //
        // Retrieve other data
        //
        handleAgentRequest(reqID, agentRequest.getHeader("FileOffset"), agentRequest.getInputStream(), agentRequest.getHeader("Content-Length"));

        //
        // HTTP Return 200 status (ok)
        //
        agentResponse.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Writes one agent post of a streaming download into the client's response. When the post is
     * empty and the stream is not raw, one filler byte is flushed so that a closed client
     * connection surfaces as an IOException. An IOException removes the entry and closes the
     * output without rethrowing, so the agent still gets 200. Once the try block is entered, the
     * finally block records the new offset and releases the semaphore, waking the client loop.
     */
    private void handleAgentRequestStreaming(final String reqID, final String offsetString, final InputStream stream, final DownloadRequestAttributes attributes) throws IOException {
        final HttpServletResponse userResponse = attributes.getResponse();
        final OutputStream outputStream = userResponse.getOutputStream();

        // stream parameters
        final long offset = convertOffset(offsetString);

        // bytesRead stays 0 if sendBackStream fails, so a failed post leaves the recorded offset
        // at the post's starting offset.
        long bytesRead = 0;
        final byte filler = getFiller(attributes);
        try {
            final StreamInfo streamInfo = sendBackStream(stream, userResponse, attributes, reqID);
            bytesRead = streamInfo.bytesRead();
            if ((streamInfo.bytesRead() == 0) && !attributes.rawStreaming()) {
                outputStream.write(filler);
                outputStream.flush();
                userResponse.flushBuffer();
                getLog().debug("Request ID(" + reqID + ")- file (" + attributes.getFile() + ") - Checking client connection, write(" + filler + ")");
            }
        } catch (final IOException ioe) {
            downloadReqs.remove(reqID);
            getLog().debug("Request ID(" + reqID + ")- file (" + attributes.getFile() + ") - Client aborted connection: " + ioe.getMessage());
            IOUtils.closeQuietly(outputStream);
            return;
        } finally {
            //
            // Reset information for next stream iteration
            //
            resetStreaminInformation(reqID, offset, bytesRead, attributes);
        }
    }

    /**
     * Chooses the filler byte from the client's browser. Internet Explorer with a major version
     * below 9 gets 0; IE 9 or later, an unparsable version and every other browser get ESC (27).
     * For example, name "ie" with major version "8" yields 0, and with "11" yields 27.
     */
    private byte getFiller(final DownloadRequestAttributes attributes) {
        final BrowserInfo browserInfo = DetectBrowser.parse(attributes.getRequest());
        if (browserInfo.name().startsWith("ie") || browserInfo.name().startsWith("internet explorer")) {
            try {
                final int version = Integer.valueOf(browserInfo.majorVersion());
                if (version >= 9) {
                    return DEFAULT_FILLER_CHAR;
                } else {
                    return 0;
                }
            } catch (final NumberFormatException e) {
                return DEFAULT_FILLER_CHAR;
            }
        } else {
            return DEFAULT_FILLER_CHAR;
        }
    }

    /**
     * The new offset is the post's starting offset plus the bytes it carried, so FileOffset 8192
     * with 4096 bytes gives 12288. Offset and byte count are stored before notifySynch so the
     * woken client thread reads the updated values.
     */
    private void resetStreaminInformation(final String reqID, final long offset, final long bytesRead, final DownloadRequestAttributes attributes) {
        final long newOffset = offset + bytesRead;
        if (getLog().isDebugEnabled()) {
            getLog().debug("Request ID(" + reqID + ")- file (" + attributes.getFile() + ") - Bytes transfered (" + bytesRead + ") - New offset (" + newOffset + ")");
            getLog().debug("Request ID (" + reqID + ") - file (" + attributes.getFile() + ") - Wake up DownloadService");
        }
        attributes.setOffset(newOffset);
        attributes.setLastTransferredBytes(bytesRead);
        //
        // wake up!
        attributes.notifySynch();
    }

    //
    // Called when the download REQuest is NOT streaming (normal one).
    // If the request is streaming, this method is not used at all.
    // Send-back method
    //
    private void sendBackFile(final String reqID, final String file, final InputStream stream, final String length, final HttpServletResponse clientResponse) throws IOException {
        // Wraps the agent's stream, applies a positive configured write buffer size, copies the
        // agent's Content-Length header when present, then copies the body in readBufferSize()
        // chunks, flushing after each.
        final BufferedServletInputStream inputStream = new BufferedServletInputStream(stream);
        try {
            final int wBufferSize = writeBufferSize();
            // setBufferSize must come before any body output; the servlet API throws
            // IllegalStateException once content has been written, and that case is answered below
            // with a 500.
            if (wBufferSize > 0) {
                clientResponse.setBufferSize(wBufferSize);
            }
            final OutputStream outputStream = clientResponse.getOutputStream();
            try {

                if (!Utils.isVoid(length)) {
                    clientResponse.addHeader("Content-Length", length);
                }

                //
                // Send back to client
                //
                final byte[] buffer = new byte[readBufferSize()];
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Read buffer size (" + buffer.length + ") - Write buffer size (" + clientResponse.getBufferSize() + ")");
                }
                int bytes = -1;
                try {

                    // Copying stops when read returns 0 or -1; status 200 is set only after the
                    // whole copy succeeds, while a copy IOException goes to
                    // ConfiguredServlet.error instead.
                    while ((bytes = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytes);
                        outputStream.flush();
                    }
                    //
                    // All good
                    //
                    clientResponse.setStatus(HttpServletResponse.SC_OK);
                } catch (final IOException dsIOE) {
                    if (getLog().isErrorEnabled()) {
                        getLog().error("Request ID(" + reqID + ")- file (" + file + ") - IO Error in downloading the file.Connection may have been interrupted by the client.", dsIOE);
                    }
                    ConfiguredServlet.error(clientResponse, "Network error downloading the file", dsIOE);
                }
            } finally {
                // The client's output stream is closed whether the copy succeeded or failed.
                IOUtils.closeQuietly(outputStream);
            }
        } catch (final IllegalStateException ise) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Request ID(" + reqID + ")- file (" + file + ") - Error in downloading the file", ise);
            }
            ConfiguredServlet.error(clientResponse, "Error in downloading the file (" + file + ")", ise, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Copies one agent post into the client's response, flushing after each chunk, and returns the
     * count of agent bytes copied, not counting padding. While the attribute offset is still 0 and
     * the stream is not raw, a first chunk shorter than 4096 bytes is followed by filler: a
     * 1000-byte chunk is followed by 3096 filler bytes.
     */
    private StreamInfo sendBackStream(final InputStream stream, final HttpServletResponse response, final DownloadRequestAttributes attributes, final String reqID) throws IOException {
        final InputStream inputStream = new BufferedServletInputStream(stream);
        try {
            final OutputStream outputStream = response.getOutputStream();
            //
            // Send back to client
            //
            final byte[] buffer = new byte[DEFAULT_READ_BUFFER_SIZE];
            long bytesRead = 0;
            int bytes = -1;
            // Computed once per post and used for every padding step in it.
            final byte filler = getFiller(attributes);
            while ((bytes = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytes);
                // pad the first chunk up to the minimum payload size
                if ((attributes.getOffset() == 0) && (bytesRead == 0) && !attributes.rawStreaming() && (bytes < FIRST_STREAMING_PAYLOAD_MINSIZE)) {
                    final byte[] padding = new byte[FIRST_STREAMING_PAYLOAD_MINSIZE - bytes];
                    Arrays.fill(padding, filler);
                    outputStream.write(padding);
                }
                outputStream.flush();
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Request ID (" + reqID + ")- file (" + attributes.getFile() + ") - Sent back streamed bytes (" + bytes + ")");
                }
                bytesRead += bytes;
            }

            // This count, without padding, is the amount by which resetStreaminInformation
            // advances the offset.
            return new StreamInfo(bytesRead);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Concatenates a random int and the current time in milliseconds as decimal text: random 42 at
     * time 1000 gives "421000", and a negative random value gives an ID starting with "-".
     */
    private static String getUniqueID() {
        return Integer.toString(RANDOM.nextInt()) + Long.toString(System.currentTimeMillis());
    }

    /**
     * Per-request state shared between the client thread and the agent thread: the client request
     * and response, the file name, the streaming offset and the byte count of the last post. The
     * semaphore starts with zero permits, so waitSynch blocks until notifySynch releases one; a
     * release that comes before the wait is kept and makes the next wait return at once.
     */
    static final class DownloadRequestAttributes {

        /**
         * java.util.concurrent ensures that actions before release happen-before a successful
         * acquire, so values set before notifySynch are visible to the thread whose waitSynch
         * returns true.
         */
        private final Semaphore semaphore = new Semaphore(0);
        private final HttpServletRequest clientRequest;
        private final HttpServletResponse clientResponse;
        private final String file;
        private final boolean isStreaming;
        /**
         * Next byte position to request, written by the agent thread and read by the client thread
         * after waitSynch.
         */
        private long offset;
        private final long streamInactiveTimeout;
        /**
         * Bytes carried by the most recent agent post; 0 marks an empty pass for the inactivity
         * check.
         */
        private long lastTransferredBytes;
        /**
         * When true, the first chunk is not padded and empty posts send no filler byte.
         */
        private final boolean rawStreaming;

        private DownloadRequestAttributes(final HttpServletRequest clientRequest, final HttpServletResponse clientResponse, final String file, final boolean streaming, final long offset, final long inactivityTimeout,
                final boolean rawStreaming) {
            this.clientRequest = clientRequest;
            this.clientResponse = clientResponse;
            this.file = file;
            this.isStreaming = streaming;
            this.offset = offset;
            this.streamInactiveTimeout = inactivityTimeout;
            this.rawStreaming = rawStreaming;
        }

        static DownloadRequestAttributes newStreamingAttributes(final HttpServletRequest clientRequest, final HttpServletResponse clientResponse, final String file, final long offset, final long inactivityTimeout, final boolean rawStreaming) {
            return new DownloadRequestAttributes(clientRequest, clientResponse, file, true, offset, inactivityTimeout, rawStreaming);
        }

        static DownloadRequestAttributes newNormalAttributes(final HttpServletRequest clientRequest, final HttpServletResponse clientResponse, final String file) {
            // Normal requests use offset 0, the default inactivity time and no raw streaming; only
            // streaming attributes take these values from the request.
            return new DownloadRequestAttributes(clientRequest, clientResponse, file, false, 0L, DEFAULT_INACTIVITY_TIME, false);
        }

        HttpServletResponse getResponse() {
            return clientResponse;
        }

        HttpServletRequest getRequest() {
            return clientRequest;
        }

        String getFile() {
            return file;
        }

        boolean isStreaming() {
            return isStreaming;
        }

        long getOffset() {
            return offset;
        }

        long streamInactivityTimeout() {
            return streamInactiveTimeout;
        }

        boolean rawStreaming() {
            return rawStreaming;
        }

        void setOffset(final long offset) {
            this.offset = offset;
        }

        void setLastTransferredBytes(final long bytes) {
            lastTransferredBytes = bytes;
        }

        long getLastTransferredBytes() {
            return lastTransferredBytes;
        }

        /**
         * Returns true when a permit is acquired within timeout milliseconds and false on timeout;
         * an interrupt also returns true, so callers treat it as a wake-up.
         */
        boolean waitSynch(final long timeout) {
            try {
                return semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                return true;
            }
        }

        /**
         * Adds one permit; each call lets at most one wait succeed.
         */
        void notifySynch() {
            semaphore.release();
        }

    }

    /**
     * Carries the number of agent bytes copied out of sendBackStream to
     * handleAgentRequestStreaming.
     */
    private static class StreamInfo {

        private final long bytesRead;

        StreamInfo(final long bytesRead) {
            this.bytesRead = bytesRead;
        }

        long bytesRead() {
            return bytesRead;
        }
    }

}
