/*
 * A singleton OutputStream that discards every byte written. Callers share the one instance
 * through sharedInstance, since the constructor is private.
 */
package com.raldanor.common.io;

import java.io.IOException;
import java.io.OutputStream;

public final class NullOutputStream extends OutputStream
{
    private static final NullOutputStream sharedInstance = new NullOutputStream();

    private NullOutputStream()
    {
    }

    @Override
    public void write(final int b) throws IOException
    {
        // nothing
    }

    public static OutputStream sharedInstance()
    {
        return sharedInstance;
    }
}
