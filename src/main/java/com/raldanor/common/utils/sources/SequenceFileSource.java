/*
 * Joins required and optional files into one stream, putting optional separator bytes after every
 * part. Required files become FileSource instances in the constructor, which fails if any cannot
 * be created. Optional files are tracked by path, with a source created only once the file exists.
 * wasModified reports a change when any source changed or an absent optional file appeared, and
 * getInputStream updates the optional map as it reads.
 */
package com.raldanor.common.utils.sources;

import com.raldanor.common.io.NullInputStream;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SequenceFileSource
    implements Source
{
    private final Set<Source> sources = new LinkedHashSet<Source>();
    /**
     * A null value means the optional file has no source yet, either because it was missing or
     * because reading it failed.
     */
    private final Map<File, Source> optionalSources = new LinkedHashMap<File, Source>();

    private final byte[] separatorBytes;

    public SequenceFileSource(final String separator, final File ... files)
        throws SourceCreateException
    {
        // The separator is encoded with the platform default charset. Null means nothing is
        // inserted between parts.
        this.separatorBytes = (separator == null) ? null : separator.getBytes();

        for (final File file : files) {
            sources.add( new FileSource(file) );
        }
    }

    @Override
    public boolean wasModified() {
        for (final Source source : sources) {
            if (source.wasModified()) {
                return true;
            }
        }

        // An optional file counts as modified if its source was modified, or if
        // it had no source yet and now exists.
        for (final Map.Entry<File, Source> entry : optionalSources.entrySet()) {
            final File   file   = entry.getKey();
            final Source source = entry.getValue();
            if ((source != null) && source.wasModified()) {
                return true;
            }
            // An optional file that was absent and now exists counts as a change.
            if ((source == null) && exists(file)) {
                return true;
            }
        }

        return false;
    }
    private boolean exists(final File file) {
        return FileTimestampCache.getInstance().exists(file);
    }

    @Override
    public InputStream getInputStream()
        throws IOException
    {
        if (sources.isEmpty() && optionalSources.isEmpty()) {
            // With no parts at all, the shared empty stream is returned.
            return NullInputStream.sharedInstance();
        }
        final List<InputStream> inputStreams = new ArrayList<InputStream>();
        for (final Source source : sources) {
            inputStreams.add( source.getInputStream() );
            // With files a and b and separator "\n", the stream reads a, \n, b, \n, so the
            // separator also follows the last part.
            separator(inputStreams);
        }
        for (final Map.Entry<File, Source> entry : optionalSources.entrySet()) {
            final File file = entry.getKey();
            if (!exists(file)) {
                // Putting a value for an existing key is not a structural change, so iterating the
                // entry set can continue. Clearing the source here lets a reappearing file be
                // detected and recreated.
                optionalSources.put(file, null);
                continue;
            }
            Source source = entry.getValue();

            try {

                if (source == null) {
                    source = new FileSource(file);
                    optionalSources.put(file, source);
                }
                inputStreams.add( source.getInputStream() );
                separator(inputStreams);

            } catch (SourceCreateException e) {

                // The source stays null, so the file is skipped this time and tried again on the
                // next call.
                getLog().warn("Unable to create source for optional file (" + file + ")", e);

            } catch (IOException e) {

                getLog().warn("Unable to read optional file (" + file + ")", e);
                optionalSources.put(file, null);
            }
        }
        // SequenceInputStream reads each part in turn and closes each one when it is exhausted.
        return new SequenceInputStream(Collections.enumeration(inputStreams));
    }

    private void separator(List<InputStream> inputStreams) {
        if (separatorBytes != null) {
            inputStreams.add(new ByteArrayInputStream(separatorBytes));
        }
    }

    public void addOptional(File optionalFile) {
        // Adding an already registered file again resets its source to none.
        optionalSources.put(optionalFile, null);
    }

    @Override
    public String toString() {
        return "SequenceFileSource("
                + "main sources: (" + sources + "), "
                + "optional: ("   + optionalSources +")"
        + ")";
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
