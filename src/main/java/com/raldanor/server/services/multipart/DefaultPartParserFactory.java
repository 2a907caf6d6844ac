/*
 * Builds a PartParser over FileUpload's item iterator for a request. Part headers are decoded with
 * the request's character encoding, or with UTF-8 when none is set.
 */
package com.raldanor.server.services.multipart;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * Parses multipart/form-data bodies with Apache Commons FileUpload's streaming API.
 */
public class DefaultPartParserFactory implements PartParserFactory {

    @Override
    public PartParser createParser(HttpServletRequest request, final long contentLength) throws IOException {
        ServletFileUpload upload = new ServletFileUpload();
        upload.setHeaderEncoding(request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8");
        try {
            // The request context reports the caller's contentLength in place of the request's own
            // header, so FileUpload works from that value.
            return new PartParser(upload.getItemIterator(new ServletRequestContext(request) {
                @Override
                public long contentLength() {
                    return contentLength;
                }
            }));
        } catch (FileUploadException e) {
            // FileUpload's checked exception is rewrapped as an IOException that keeps its message
            // and cause.
            throw new IOException(e.getMessage(), e);
        }
    }
}
