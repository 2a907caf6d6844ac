package com.raldanor.common.utils.sources;

import com.raldanor.common.io.NullInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The class {@code CompositeSource} implements {@code Source} both for observing and for getting streams.
 * <p/>
 * It is composite because it is built on a list of other {@code Source}s so that each one can be observed.
 * <p/>
 * The {@code wasModified} methods returns {@code true} if one of the {@code Source}s has been modified.
 * <p/>
 * The {@code getInputStream} method returns an {@code InputStream} associated to the first {@code Source} in the process of adding it.
 * If the {@code SourceSet} is empty, it returns a {@code NullInputStream}.
 *
 */
public class CompositeSource implements Source
{
    /**
     * A HashSet, so check order is unspecified and equal sources are kept once.
     */
    private final Set<Source> sources = new HashSet<>();

    private Source rootSource;

    /*
     * Implements Source
     */
    /**
     * {@code wasModified} returns true if one of the hosted {@code Source}s was modified.
     * <p/>
     * If there are no {@code Source}s in the set, it returns false.
     *
     */
    @Override
    public boolean wasModified()
    {
        // Stops at the first modified source. Later sources are not asked, so their recorded
        // timestamps do not advance in this call.
        for (final Source source : sources) {
            if (source.wasModified()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        // -- no null?
        if (rootSource != null) {
            return rootSource.getInputStream();
        }

        // -- return null object
        return NullInputStream.sharedInstance();
    }

    /*
     * Public methods
     */

    /**
     * Adds a {@code source} to the set
     * <p/>
     * It does nothing if the {@code source} is {@code null}
     *
     */
    public void add(final Source source)
    {
        if (source != null) {
            sources.add(source);
        }
        // The first non-null source added becomes the root. A null argument leaves the root unset
        // for a later add.
        if (rootSource == null) {
            rootSource = source;
        }
    }

    /*
     * Override Object
     */
    @Override
    public String toString()
    {
        return "CompositeSource(" + sources + ")";
    }
}
