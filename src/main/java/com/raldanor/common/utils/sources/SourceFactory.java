/*
 * Turns a string description into a Source, or fails with SourceCreateException.
 */
package com.raldanor.common.utils.sources;

public interface SourceFactory
{
    public Source create(String source)
        throws SourceCreateException;
}
