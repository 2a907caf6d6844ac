/*
 * A single shared stream that reports end of input on every read. The private constructor makes
 * sharedInstance the only way to get it.
 */
package com.raldanor.common.io;

import java.io.InputStream;

/**
 * An always empty {@code InputStream}.
 */
public final class NullInputStream
    extends InputStream
{
    private static final NullInputStream INSTANCE = new NullInputStream();

    private NullInputStream()
    {
    }

    public static NullInputStream sharedInstance()
    {
        return INSTANCE;
    }

    @Override
    public int read()
    {
        return -1;
    }
}
