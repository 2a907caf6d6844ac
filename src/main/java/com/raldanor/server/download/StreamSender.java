package com.raldanor.server.download;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

/**
 * This class represents the base class of all the strategy to send the stream
 * of downloading file over HTTP to the web browser.
 * <p>It's based on the Strategy Pattern and define how the methods of
 * {@link com.raldanor.server.download.DownloadService DownloadService} use
 * preferred method.</p>
 * @see com.raldanor.server.download.DownloadService DownloadService
 * @see com.raldanor.server.download.SocketStreamSender SocketStreamSender
 */
abstract class StreamSender {

    static final String REFERER_HEADER = "Referer";
    static final String HTTP_AUTHENTICATION_HEADER = "Authorization";
	static final String REQUEST_COOKIE_HEADER = "Cookie";
	static final String DOWNLOAD_REQUEST_UID_HEADER = "EFDownloadID";
	static final String ACTUAL_FILE_OFFSET_HEADER = "FileOffset";

    private final DownloadService service;

    /**
     * All state lives in the service and every getter delegates to it, so a sender carries nothing
     * of its own between calls.
     */
    StreamSender(final DownloadService service) {
        this.service = service;
    }

    Log getLog() {
        return service.getLog();
    }

    String getReqID() {
        return service.getReqID();
    }

    String getFile() {
        return service.getFile();
    }

    void setError(final boolean error) {
        service.setError(error);
    }

    void setErrorMessage(final String msg) {
        service.setErrorMessage(msg);
    }

    String downloadServletURI() {
        return service.getDownloadServletURI();
    }

    long fileLength() {
        return service.getFileLength();
    }

    boolean hasAttribute(String key) {
		return service.hasAttribute(key);
	}

	String getAttribute(String key) {
		// The attribute must be a String, or this cast throws ClassCastException.
		return (String) service.getAttribute(key);
	}

	String sessionId2Cookie() {
		return service.sessionId2Cookie();
	}

	String getAntiCsrfToken() {
		return service.getAntiCsrfToken();
	}

    long getOffset() {
        return service.getOffset();
    }

    /**
     * Returns a <tt>boolean</tt> value representing if we really know the
     * length of the stream.
     *
     * @return True if the stream is chunked. In this case the fileLength() method
     * returns only an estimate of the file length.
     */
    boolean isStreaming() {
        return service.isStreaming();
    }


    /**
     * Sends the content of the input stream to the web browser.
     *
     * @param stream
     * The InputStream to send.
     */
    final void send(final InputStream stream) {
        // Being final, this is the single entry for every sender; subclasses supply only sendImpl.
        sendImpl(stream);
    }

    /**
     * Sends the content of the input stream to the web browser.
     *
     * @param stream	InputStream to send
     */
    abstract void sendImpl(final InputStream stream);
    
	/**
     * Returns a plain String name of the reference Sender technology.
     *
     * @return The name of the technology
     */
    abstract String type();

    @Override
    public final String toString() {
        // While streaming, fileLength is only an estimate, so the byte count shown may differ from
        // what was actually sent.
        return String.format("%d bytes sent via %s", fileLength(), type());
    }

    /**
	 * Method customizing the servlet URI for the need of "grabbing" the output
	 * stream.
	 *
	 * @return The customized servlet URI.
	 *
	 * @throws URISyntaxException
	 * 				If the URI is malformed.
	 */
    protected URI composeDownloadResponseURI() throws URISyntaxException {
        final URIBuilder builder = new URIBuilder(downloadServletURI());
        // setParameter replaces any parameter of the same name already in the servlet URI rather
        // than adding a second one.
        builder.setParameter("downloadResponse", null);

        // Anti-CSRF check token
        final String antiCsrfToken = getAntiCsrfToken();
        // The token is added only when non-void, so without one the URI carries just the
        // downloadResponse parameter.
        if (!Utils.isVoid(antiCsrfToken)) {
            builder.setParameter("anti-csrftoken-a2z", antiCsrfToken);
        }

        return builder.build();
    }

}
