/*
 * A base for Sources that detect change by comparing a stored timestamp with the current one
 * reported by a subclass. Subclasses set the first timestamp, and wasModified advances it on each
 * detected change.
 */
package com.raldanor.common.utils.sources;

abstract public class AbstractSource
    implements Source
{
    /**
     * The sentinel a subclass returns when no timestamp can be obtained.
     */
    final static long UNAVAILABLE = -1L;

    private long lastModified;

    protected AbstractSource()
    {
    }

    protected long lastModified()
    {
        return lastModified;
    }

    protected void setLastModified(final long lastModified)
    {
        this.lastModified = lastModified;
    }

    /*
     * Templates
     */
    @Override
    public boolean wasModified()
    {
        final long currentModified = getCurrentModified();

        final boolean wasModified;
        if (currentModified == UNAVAILABLE) {
            // Resource cannot be observed; assume it may have changed so
            // callers reload rather than silently keep a stale configuration.
            wasModified = true;
        } else {
            // Any difference counts, including an older timestamp. Storing the new value means
            // each change is reported once. For example, with 100 stored and 120 current, the
            // first call returns true and the next returns false.
            wasModified = currentModified != lastModified;
            if (wasModified) {
                setLastModified(currentModified);
            }
        }

        return wasModified;
    }

    protected abstract long getCurrentModified();

    protected abstract String resourceName();
}
