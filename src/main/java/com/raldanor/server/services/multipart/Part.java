package com.raldanor.server.services.multipart;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;

/**
 * A part of a multipart/form-data body: a form parameter; see {@link FilePart} for a file. Its content can be
 * read once, before the next part is read.
 */
public class Part {

    /**
     * Package-private so FilePart can read the file name from it.
     */
    final FileItemStream item;

    Part(FileItemStream item) {
        this.item = item;
    }

    /**
     * @return the form field name
     */
    public String getName() {
        return item.getFieldName();
    }

    /**
     * @return true if this part is a file
     */
    public boolean isFile() {
        return false;
    }

    /**
     * @param charset the charset of the form
     * @return the parameter value
     * @throws IOException if the body cannot be read
     */
    public String getValue(String charset) throws IOException {
        // The part stream is closed even when decoding fails.
        try (InputStream in = openStream()) {
            return IOUtils.toString(in, charset);
        }
    }

    /**
     * A body that ends inside a part makes the library throw MalformedStreamException, itself an
     * IOException. It is turned into TruncatedPartException so callers can tell a cancelled upload
     * from other read errors.
     */
    InputStream openStream() throws IOException {
        return new FilterInputStream(item.openStream()) {
            @Override
            public int read() throws IOException {
                try {
                    return super.read();
                } catch (MultipartStream.MalformedStreamException e) {
                    throw new TruncatedPartException(e);
                }
            }

            // Both read methods must translate the exception, because FilterInputStream sends the
            // two calls to the wrapped stream separately.
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    return super.read(b, off, len);
                } catch (MultipartStream.MalformedStreamException e) {
                    throw new TruncatedPartException(e);
                }
            }
        };
    }
}
