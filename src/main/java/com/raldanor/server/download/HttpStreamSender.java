/*
 * Posts a file stream to the Download servlet URI with Apache HttpClient. The request carries the
 * session cookie, the request ID, the file offset and, when present, the authentication attribute
 * as headers. A reply other than 200 sets the inherited error flag and message instead of
 * throwing, and so does any I/O, URI or runtime failure, so callers read the outcome from that
 * state.
 */
package com.raldanor.server.download;

import com.raldanor.common.io.DownloadInputStreamRequestEntity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Streams the file to the Download servlet with an HTTP POST made by Apache HttpClient, chunked when
 * the length of the stream is not known.
 */
class HttpStreamSender extends StreamSender {

    HttpStreamSender(final DownloadService service) {
        super(service);
    }

    @Override
    void sendImpl(final InputStream stream) {
        // Cookie management is off, so the client keeps no cookies from the reply and the session
        // travels only in the header set below; the client is closed when the block ends.
        try (CloseableHttpClient client = HttpClients.custom().disableCookieManagement().build()) {
            final HttpPost post = new HttpPost(composeDownloadResponseURI());
            post.setHeader(REFERER_HEADER, downloadServletURI());
            post.setHeader(REQUEST_COOKIE_HEADER, sessionId2Cookie());
            post.setHeader(DOWNLOAD_REQUEST_UID_HEADER, getReqID());
            post.setHeader(ACTUAL_FILE_OFFSET_HEADER, String.valueOf(getOffset()));
            if (hasAttribute(HTTP_AUTHENTICATION_HEADER)) {
                post.setHeader(HTTP_AUTHENTICATION_HEADER, getAttribute(HTTP_AUTHENTICATION_HEADER));
            }
            // A length of -1 marks the entity as of unknown size, which the client then sends
            // chunked; otherwise the file length is declared up front.
            post.setEntity(new DownloadInputStreamRequestEntity(stream, isStreaming() ? -1 : fileLength(), "application/octet-stream"));

            try (CloseableHttpResponse response = client.execute(post)) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Request ID (" + getReqID() + ") - file (" + getFile() + ") - EF server HTTP response (" + response.getStatusLine() + ")");
                }
                if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
                    setError(true);
                    setErrorMessage(response.getStatusLine().getReasonPhrase());
                }
                // Reads the rest of the reply body so the connection can be released before the
                // response and the client are closed.
                EntityUtils.consume(response.getEntity());
            }
        } catch (IOException | URISyntaxException | RuntimeException exc) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Request ID (" + getReqID() + ") - file (" + getFile() + ") - Error posting to the Download Servlet URL (" + downloadServletURI() + ")", exc);
            }
            setError(true);
            setErrorMessage("Error in download the file");
        }
    }

    @Override
    String type() {
        return "httpclient";
    }
}
