/*
 * A Source backed by a single file that must exist and be readable when constructed. Each
 * getInputStream call opens a new stream. Change detection compares timestamps from the shared
 * FileTimestampCache against the value stored in AbstractSource.
 */
package com.raldanor.common.utils.sources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSource
    extends AbstractSource
{
    private final java.io.File itsFile;

    public FileSource(final String path) throws SourceCreateException
    {
        // new File throws NullPointerException for a null path, so the null check below never sees
        // it.
        this(new java.io.File(path));
    }

    public FileSource(final java.io.File file) throws SourceCreateException
    {
        if (file == null) {
            throw new IllegalArgumentException("Input File can not be NULL.");
        }

        // Existence and readability are checked only here. If the file is removed later,
        // getInputStream throws an IOException.
        if (!file.exists()) {
            throw new SourceCreateException("The file["
                    + file.getAbsolutePath() + "] does not exist.");
        }
        if (!file.canRead()) {
            throw new SourceCreateException("The file["
                    + file.getAbsolutePath() + "] is not readable.");
        }

        itsFile = file;

        // -- update time stamp
        setLastModified(FileTimestampCache.getInstance()
                .getTimestamp(itsFile));
    }

    @Override
    protected String resourceName()
    {
        return itsFile.getName();
    }

    /**
     * Gives subclasses access to the underlying file.
     */
    protected java.io.File file()
    {
        return itsFile;
    }

    /*
     * Override Object
     */
    @Override
    public String toString()
    {
        return "FileSource[" + itsFile + ']';
    }

    /*
     * Implements Source
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream(itsFile);
    }

    /*
     * Overrides AbstractSource
     */
    @Override
    protected long getCurrentModified()
    {
        // If the cache reports UNAVAILABLE, AbstractSource treats the file as modified on every
        // check.
        return FileTimestampCache.getInstance()
                .getTimestamp(itsFile);
    }
}
