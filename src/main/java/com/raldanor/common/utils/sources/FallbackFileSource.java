/*
 * Reads from a primary file when it exists, and from a fallback file otherwise. The choice is made
 * again on every read and every timestamp check. The constructor requires the fallback to exist
 * and be readable, and the primary to be readable if it is present. Timestamps come from the
 * shared FileTimestampCache, so a switch between files shows up through wasModified, as does a
 * change to the file in use.
 */
package com.raldanor.common.utils.sources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FallbackFileSource
    extends AbstractSource
{
    private final File primaryFile;

    private final File fallbackFile;

    public FallbackFileSource(final String primaryPath,
            final String fallbackPath) throws SourceCreateException
    {
        // new File throws NullPointerException for a null path, before the File checks below run.
        this(new File(primaryPath), new File(fallbackPath));
    }

    public FallbackFileSource(final File primaryFile, final File fallbackFile)
            throws SourceCreateException
    {
        if (primaryFile == null || fallbackFile == null) {
            throw new IllegalArgumentException("Input Files can not be NULL.");
        }

        // Only the fallback is checked for existence, since it is the file read whenever the
        // primary is absent.
        if (!fallbackFile.exists()) {
            throw new SourceCreateException("The file["
                    + fallbackFile.getAbsolutePath() + "] does not exist.");
        }
        if (!fallbackFile.canRead()) {
            throw new SourceCreateException("The file["
                    + fallbackFile.getAbsolutePath() + "] is not readable.");
        }

        // -- primary may be missing; it only has to be readable if present
        if (primaryFile.exists() && !primaryFile.canRead()) {
            throw new SourceCreateException("The file["
                    + primaryFile.getAbsolutePath() + "] is not readable.");
        }

        this.primaryFile = primaryFile;
        this.fallbackFile = fallbackFile;

        // -- update time stamp
        setLastModified(fileCache().getTimestamp(getActualFile()));
    }

    @Override
    protected String resourceName()
    {
        return '(' + primaryFile.getName() + ", " + fallbackFile.getName()
                + ')';
    }

    private File getActualFile()
    {
        // Existence is asked of FileTimestampCache on each call. The primary is used as soon as
        // the cache reports it present.
        return fileCache().exists(primaryFile) ? primaryFile : fallbackFile;
    }

    private FileTimestampCache fileCache()
    {
        return FileTimestampCache.getInstance();
    }

    /*
     * Override Object
     */
    @Override
    public String toString()
    {
        return "FallbackFileSource[" + primaryFile + ", " + fallbackFile + "]";
    }

    /*
     * Implements Source
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        // Opens whichever file is chosen at call time. For example, once the primary is deleted,
        // the fallback is read. The caller closes the stream.
        return new FileInputStream(getActualFile());
    }

    /*
     * Overrides AbstractSource
     */
    @Override
    protected long getCurrentModified()
    {
        // This is the timestamp of the file chosen now, so a switch from primary to fallback is
        // compared like any other change.
        return fileCache().getTimestamp(getActualFile());
    }
}
