/*
 * An HttpClient entity that sends a caller-supplied InputStream once, as a non-chunked body with a
 * declared length and an optional content type. writeTo copies the whole stream into a buffered
 * wrapper around the target. It closes the source quietly whether or not the copy fails and
 * flushes the wrapper last, leaving the target stream itself open. Because the source is consumed,
 * isRepeatable reports false and isStreaming reports true.
 */
package com.raldanor.common.io;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;

public class DownloadInputStreamRequestEntity extends AbstractHttpEntity {

    private final InputStream content;
    /**
     * Taken as given and reported through getContentLength; writeTo copies the stream to its end
     * regardless of this value.
     */
    private final long contentLength;

    public DownloadInputStreamRequestEntity(final InputStream content,
            final long contentLength) {
        this (content, contentLength, null);
    }

    public DownloadInputStreamRequestEntity(final InputStream content,
            final long contentLength, final String contentTypeStr) {
        super();
        if (content == null) {
            throw new IllegalArgumentException("Content InputStream is NULL");
        }
        this.content = content;
        this.contentLength = contentLength;
        // With chunking off, the body is framed by the declared getContentLength value.
        this.setChunked(false);
        this.setContentType(contentTypeStr);
    }

    Log getLog() {
        return LogFactory.getLog(getClass());
    }

    public Header getContentType() {
        return contentType;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public void writeTo(final OutputStream outStream) throws IOException {

        if (outStream == null) {
            throw new IllegalArgumentException("OutputStream is null");
        }

        final BufferedOutputStream bufout = new BufferedOutputStream(outStream);

        try {
            try {
                final long total = org.apache.commons.io.IOUtils.copyLarge(getContent(), bufout);
                // The guard avoids building the message string when debug logging is off.
                if (getLog().isDebugEnabled()) {
                    getLog().debug("total bytes sent (" + total + ")");
                }
            } finally {
                // Runs even when the copy throws; closeQuietly swallows close errors so they
                // cannot replace the copy error.
                org.apache.commons.io.IOUtils.closeQuietly(getContent());
            }
        } finally {
            // Flushing in the outer finally pushes buffered bytes to outStream even when the copy
            // or the close step throws.
            bufout.flush();
        }
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public InputStream getContent() {
        return content;
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

}
