package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wrapper for the HTTP response which handles GZip compression.
 */
class GZipResponseWrapper extends HttpServletResponseWrapper {

    /**
     * The default mime types that can be compressed
     */
    private final static String DEFAULT_COMPRESSABLE_MIME_TYPES =
          "text/html,"
        + "text/xml,"
        + "text/css,"
        + "text/plain,"
        + "text/javascript,"
        + "application/javascript,"
        + "application/x-javascript";

    /**
     * The property defining the mime types that can be compressed
     */
    private static final String EF_COMPRESSABLE_MIME_TYPES = "ef.compressable.mime.types";

    /**
     * {@code String} constant representing the "Content-Length" header name.
     */
    private final static String CONTENT_LENGTH = "Content-Length";

    /**
     * The response stream to be used by the application.
     */
    private GZipResponseStream gzipResponseStream;

    /**
     * The writer to be used by the application.
     */
    private PrintWriter printWriter;

    /**
     * Constructor
     *
     * @param response the response associated with this wrapper.
     */
    GZipResponseWrapper(final HttpServletResponse response) {
        super(response);
    }

    /**
     * Get servlet output stream for the servlet, if appropriate wrapped with
     * the GZIPResponseStream class.
     *
     * @return {@code ServletOutputStream} stream to be used by the servlet.
     * @throws IOException if an I/O related error occurs.
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {

        ServletOutputStream result;

        // Once compression starts, every later call returns the same gzip stream, even if the
        // content type changes afterwards.
        if (gzipResponseStream != null) {
            result = gzipResponseStream;
        } else if ( contentTypeIsCompressable() ) {
            // This goes through the overridden setHeader; only Content-Length is ever blocked
            // there, so this header is always set.
            setHeader(GZipFilter.CONTENT_ENCODING, GZipFilter.GZIP);
            gzipResponseStream = new GZipResponseStream(super.getOutputStream());
            getLog().debug("set Content-Encoding header to gzip and created zip output stream");
            result = gzipResponseStream;
        } else {
            getLog().debug("returning response outputstream");
            result = super.getOutputStream();
        }

        return result;
    }

    /**
     * finds if the content type of this request is compressable
     *
     * @return true if the content type is supported, false otherwise
     */
    private boolean contentTypeIsCompressable() {

        String contentType = getContentType();

        if (Utils.isVoid(contentType)) {
            return false;
        } else {
            // Parameters are stripped: "text/html; charset=UTF-8" becomes "text/html". The match
            // is then exact and case-sensitive.
            if ( contentType.contains(";") ) {
                contentType = contentType.substring(0, contentType.indexOf(";"));
            }
        }

        // The property is read on every check. Its value is a comma-separated list whose entries
        // are trimmed, so "text/html, text/css" works.
        for (String mimeType : Utils.getProperty(
                EF_COMPRESSABLE_MIME_TYPES,
                DEFAULT_COMPRESSABLE_MIME_TYPES).split(",")) {
            mimeType = mimeType.trim();
            if (mimeType.equals(contentType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if (printWriter == null) {
            // The writer wraps getOutputStream, so written characters pass through the same
            // compression decision. It uses the response character encoding and flushes on
            // println.
            printWriter = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()), true);
        }
        return printWriter;
    }

    /**
     * Override the HttpServletResponse.setContentLength method. Set the
     * content length only if compression is disabled.
     *
     * @param length the content length to set.
     */
    @Override
    public void setContentLength(int length) {
        // For compressible types the given length describes the uncompressed body, so it is
        // dropped.
        if ( !contentTypeIsCompressable() ) {
            if ( getLog().isDebugEnabled() ) {
                getLog().debug("setting content length (" + length + ")");
            }
            super.setContentLength(length);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addHeader(final String name, final String value) {
        if ( isValidHeader(name) ) {
            super.addHeader(name, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addIntHeader(final String name, final int value) {
        if ( isValidHeader(name) ) {
            super.addIntHeader(name, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeader(final String name, final String value) {
        if ( isValidHeader(name) ) {
            super.setHeader(name, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIntHeader(final String name, final int value) {
        if ( isValidHeader(name) ) {
            super.setIntHeader(name, value);
        }
    }

    /**
     * checks if a header can be set, taking into account the compression policy
     *
     * @param name the name of the header
     *
     * @return true if the header can be set, false otherwise
     */
    private boolean isValidHeader(final String name) {

        // Only Content-Length is refused, matched case-insensitively, and only while the content
        // type is compressible.
        boolean isValid = ! contentTypeIsCompressable() || !CONTENT_LENGTH.equalsIgnoreCase(name);

        if ( getLog().isDebugEnabled() ) {
            getLog().debug("header (" + name + ") can be set (" + isValid + ")");
        }

        return isValid;
    }

    /**
     * Finish the response. If the response stream or print writer has been
     * used, be sure to close it via this method.
     *
     * @throws IOException if an I/O related error occurs.
     */
    void finish() throws IOException {
        // The writer is flushed first, so buffered characters reach the gzip stream before its
        // trailer is written.
        if (printWriter != null) {
            printWriter.flush();
        }
        if (gzipResponseStream != null) {
            gzipResponseStream.finish();
        }
    }

    /**
     * Clean up the response before an error occurs
     */
    private void cleanUpBeforeSendError() {
        getLog().info("Error occurred, resetting the content-encoding of the response to identity");
        // The error page must not be labelled gzip. Setting "identity" replaces a "gzip" value set
        // when the stream was opened.
        setHeader(GZipFilter.CONTENT_ENCODING, "identity");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendError(int sc, String msg) throws IOException {
        cleanUpBeforeSendError();
        super.sendError(sc, msg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendError(int sc) throws IOException {
        // Delegating makes the single-argument form reset the encoding as well.
        sendError(sc, null);
    }

    /**
     * Gets an instance of a log for this class
     *
     * @return the instance of a log
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
