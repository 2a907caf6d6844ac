package com.raldanor.server.services.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * A file part of a multipart/form-data body.
 */
public class FilePart extends Part {

    FilePart(FileItemStream item) {
        super(item);
    }

    @Override
    public boolean isFile() {
        return true;
    }

    /**
     * @return the name of the uploaded file without any directory the browser sent, or null when no file was
     *         chosen
     */
    public String getFileName() {
        // Drops everything up to the last / or \, so "C:\docs\a.txt" gives "a.txt".
        final String name = FilenameUtils.getName(item.getName());
        // An empty name means no file was chosen; ".." also gives null, so it is never used as a
        // file name.
        return name == null || name.isEmpty() || "..".equals(name) ? null : name;
    }

    /**
     * Writes the file content.
     *
     * @param file the destination file
     * @return the number of bytes written
     * @throws IOException if the body cannot be read or the file written
     */
    public long writeTo(File file) throws IOException {
        // The part stream is closed even when the copy fails.
        try (InputStream in = openStream()) {
            FileUtils.copyInputStreamToFile(in, file);
        }
        // The size on disk after writing, which is the byte count because the copy replaces any
        // earlier content.
        return file.length();
    }
}
