package com.raldanor.server.services.multipart;

import java.io.IOException;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.MultipartStream;

/**
 * Reads the parts of a multipart/form-data body one after the other.
 */
public class PartParser {

    private final FileItemIterator items;

    PartParser(FileItemIterator items) {
        this.items = items;
    }

    /**
     * @return the next part, or null at the end of the body
     * @throws IOException if the body cannot be read; a {@link TruncatedPartException} if it ends too soon
     */
    public Part readNextPart() throws IOException {
        try {
            // hasNext may read the body up to the next boundary, so it can fail and sits inside
            // the try.
            if (!items.hasNext()) {
                return null;
            }
            FileItemStream item = items.next();
            // Every part that is not a form field becomes a FilePart, including a file input with
            // no file chosen.
            return item.isFormField() ? new Part(item) : new FilePart(item);
        } catch (MultipartStream.MalformedStreamException e) {
            throw new TruncatedPartException(e);
        } catch (FileUploadException e) {
            // Wrapped so callers only deal with IOException.
            throw new IOException(e.getMessage(), e);
        }
    }
}
