package com.raldanor.common.io;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class IOUtils {

    // ---------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------

    /** Default buffer size */
    public static final int DEFAULT_BUFFER_SIZE = 8192;


    // ---------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------

    private IOUtils() {}


    // ---------------------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------------------

    /**
     * Copy everything from the specified InputStream into the specified OutputStream. On termination input stream is not closed,
     * nor destination stream is flushed. This method uses an intermediate buffer to improve performances but it does not
     * wrap the given streams in a BufferedInputStream / BufferedOutputStream.
     *
     * @param inputStream
     *            the Stream to copy from
     * @param outputStream
     *            the Stream to copy to
     * 
     * @return
     *        the number of total bytes copied from the input stream
     *        to the output stream
     * 
     * @throws IllegalArgumentException
     *             if any of the arguments are null
     * @throws IOException
     *             if an error does occur
     */
    public static long writeStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        return writeStream(inputStream, outputStream, DEFAULT_BUFFER_SIZE);
    }


    /**
     * Copy everything from the specified InputStream into the specified OutputStream. On termination input stream is not closed,
     * nor destination stream is flushed. This method uses an intermediate buffer to improve performances but it does not
     * wrap the given streams in a BufferedInputStream / BufferedOutputStream.
     * 
     * @param inputStream
     *            the Stream to copy from
     * @param outputStream
     *            the Stream to copy to
     * @param bufferSize
     *            the size of the buffer used to improve performances. If Zero or Negative then the default buffer size is used.
     * @return
     *        the number of total bytes copied from the input stream
     *        to the output stream
     * @throws IllegalArgumentException
     *             if any of the arguments are null
     * @throws IOException
     *             if an error does occur
     */
    public static long writeStream(final InputStream inputStream, final OutputStream outputStream, final int bufferSize) throws IOException {

        if (inputStream == null) {
            throw new IllegalArgumentException("Null InputStream");
        }
        if (outputStream == null) {
            throw new IllegalArgumentException("Null OutputStream");
        }

        final byte[] buffer;
        // A zero or negative size falls back to the default instead of failing.
        if (bufferSize <= 0) {
            buffer = new byte[DEFAULT_BUFFER_SIZE];
        } else {
            buffer = new byte[bufferSize];
        }


        long totalWritten = 0;
        
        int bytesRead = -1;
        // With a non-empty buffer, a conforming read returns at least one byte or -1, so the loop
        // ends at end of stream.
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
            // Counted in a long so copies past 2 GB do not overflow.
            totalWritten += bytesRead; 
        }
        return totalWritten;
    }


    /**
     * If file is not null then invoke file.isHidden(), otherwise return true
     * @param file
     *      file to check
     * @return true if the file is hidden or null, false otherwise.
     */
    public static boolean isHidden(File file) {
        // A null file counts as hidden, so callers that skip hidden files also skip nulls.
        boolean isHidden = true;
        if (file != null) {
            isHidden = file.isHidden();
        }
        return isHidden;
    }


    /**
     * Wrapper around File.getCanonicalFile() falling back to the absolute file when it throws an exception.
     *
     * @param file
     *            check againt this file
     * @return the canonical file, or null if file is null
     */
    public static File asCanonicalFile(File file) {

        File canonicalFile = file;

        if (file != null) {
            try {
                // The canonical form resolves symbolic links and "..". If that throws, the
                // absolute path is used, which resolves neither. A null file stays null.
                canonicalFile = file.getCanonicalFile();
            } catch (IOException ignore) {
                canonicalFile = file.getAbsoluteFile();
            }
        }

        return canonicalFile;

    }

    
    /**
     * Move all the files contained in the first directory to the second.
     * 
     * @param fromDir
     *      source directory of the files
     * @param toDir
     *      dest directory of the files
     * @param log
     *      log where to write feedbacks from the operation.
     * @return
     *      false if some files could not be moved.
     *      
     */
    public static boolean moveFiles(File fromDir, File toDir, Log log) {
        
        // fromDir must be non-null. When it is not a directory or cannot be listed, nothing moves
        // and true is returned.
        File [] list = fromDir.listFiles();
        
        if (list != null) {
            for (File file : list) {
                File newFile = new File(toDir, file.getName());
                // Moves stop at the first failure: files already moved stay in toDir and the rest
                // stay in fromDir. Subdirectories are renamed whole. renameTo is platform
                // dependent and may fail across file systems.
                boolean renamed = file.renameTo(newFile);
                if (!renamed) {
                    // log is used only on failure, but it must then be non-null.
                    if (log.isWarnEnabled()) {
                        log.warn("could not rename file (" + file + ") to (" + newFile + ")");
                    }
                    return false;
                }
            }
        }
        
        return true;
        
    }
    

    /**
     * Strip the ending file separator characters from the specified directory. If dir is
     * null or void then null is returned. If dir does not have any ending file separator then
     * dir is returned unchanged.
     *
     * @param dir
     *            the dir String to strip the ending file separator from
     * @return null if dir is null or empty (void), otherwise the dir without the ending file separator characters (if any).
     */
    public static String stripEndingFileSeparator(String dir) {

        String normalized = null;

        if (!Utils.isVoid(dir)) {

            normalized = dir;

            // Repeated separators are all removed: "/a/b//" becomes "/a/b" on Unix, and "/"
            // becomes the empty string. Only File.separator is stripped, so a trailing "/" stays
            // on Windows.
            while (normalized.endsWith(File.separator)) {
                normalized = normalized.substring(0, normalized.length() - File.separator.length());
            }
        }

        return normalized;

    }
 
}
