package com.raldanor.common.utils;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

/**
 * A simple glob matching utility.
 */
public final class GlobMatcher
{
    //-------------------------------------------------------------------------

    private GlobMatcher()
    {}

    //-------------------------------------------------------------------------

    /**
     * The method is used to apply a wildcard (or glob) string pattern to a specific name. It's based on the standard
     * library classes FileSystems, PathMatcher and Path.
     *
     * @param name
     *            the name to be matched
     *
     * @param glob
     *            the wildcard (glob) pattern
     *
     * @return true when the name matches with the glob pattern, false in any other situation
     */
    public static boolean globMatch(final String name, final String glob)
    {
        boolean result = false;
        PathMatcher matcher = null;

        // Null or empty input returns false rather than throwing.
        if (name == null || name.length() == 0)
        {
            getLog().debug("null or empty name");
            return false;
        }

        if (glob == null || glob.length() == 0)
        {
            getLog().debug("null or empty glob expression");
            return false;
        }

        try
        {
            // The "glob:" prefix selects the default file system's glob syntax. An invalid pattern
            // makes the method return false.
            matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        }
        catch (final Exception e)
        {
            getLog().warn("Cannot create the glob matcher", e);
            return false;
        }

        // The name is matched as a path, so "*" does not cross separators. "a/b.txt" fails "*.txt"
        // but matches "**.txt". A name that is not a valid path returns false.
        final File f = new File(name);
        Path p;

        try
        {
            p = f.toPath();
        }
        catch (final Exception e)
        {
            getLog().warn("Cannot create the path object", e);
            return false;
        }

        result = matcher.matches(p);

        if (getLog().isDebugEnabled())
        {
            getLog().debug("(" + name + ") matches (" + glob + "): " + result);
        }

        return result;
    }

    //---- private later on -------------------------------------------------

    private static Log getLog() {
        return LogFactory.getLog(GlobMatcher.class);
    }

    //-------------------------------------------------------------------------

}
