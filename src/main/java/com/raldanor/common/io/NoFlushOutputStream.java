package com.raldanor.common.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class overrides the flush method in order to avoid to flush
 * the content of the buffer until doFlush() or close() is invoked.
 */

public class NoFlushOutputStream extends BufferedOutputStream {
    
    public NoFlushOutputStream(final OutputStream out) {
        // Data still reaches the wrapped stream whenever the 64 KB buffer fills; only explicit
        // flushes are suppressed.
        super(out, 64*1024);
    }
    
    /**
     * Do nothing.
     */
    @Override
    public void flush() throws IOException {
    }
    
    /**
     * Perform the flush rather than just do nothing.
     */
    public void doFlush() throws IOException {
        super.flush();
    }
    
    /**
     * Flushes the buffer before closing.
     */
    @Override
    public void close() throws IOException {
        // Needed because the inherited close calls flush(), which is the no-op override here.
        doFlush();
        super.close();
    }
}
