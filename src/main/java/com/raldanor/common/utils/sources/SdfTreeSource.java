/*
 * Treats a readable directory as a source whose change check uses the directory's timestamp from
 * the shared FileTimestampCache. It has no byte content of its own.
 */
package com.raldanor.common.utils.sources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class SdfTreeSource extends AbstractSource {

    private final File itsFile;

    public SdfTreeSource(final File file)
        throws SourceCreateException
    {
        // The directory is validated before anything is stored, so a created instance always
        // starts from an existing, readable directory.
        checkFile(file);

        itsFile = file;
        // Records the directory's timestamp at construction as the baseline for later change
        // checks.
        setLastModified( getCurrentModified() );
    }

    private static void checkFile(final File file)
        throws SourceCreateException
    {
        if (file == null) {
            throw new IllegalArgumentException("Input Directory can not be NULL.");
        }

        String absolutePath = file.getAbsolutePath();
        if (!file.exists()) {
            throw new SourceCreateException(String.format("The path (%s) does not exist.", absolutePath));
        }
        if (!file.canRead()) {
            throw new SourceCreateException(String.format("The path (%s) is not readable.", absolutePath));
        }
        if (!file.isDirectory()) {
            throw new SourceCreateException(String.format("The path (%s) is not a directory.", absolutePath));
        }
    }

    @Override
    public String toString() {
        return "SdfTreeSource["   + itsFile + "]";
    }


    @Override
    public InputStream getInputStream()
        throws IOException
    {
        // A directory has no single stream, so reading always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected long getCurrentModified() {
        // Goes through the shared cache, so the directory is watched for entries being created or
        // deleted, and a removed directory reports -1.
        return FileTimestampCache.getInstance().getTimestamp(itsFile);
    }

    @Override
    protected String resourceName() {
        return itsFile.getName();
    }

}
