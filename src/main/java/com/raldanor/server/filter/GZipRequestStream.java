/*
 * Wraps a compressed request body so that readers get the uncompressed bytes. End of stream is
 * tracked from the last read, while readiness and read listeners go to the compressed stream
 * underneath.
 */
package com.raldanor.server.filter;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Request stream that uncompresses a gzip encoded request body.
 */
class GZipRequestStream extends ServletInputStream {

    private final ServletInputStream input;

    private final GZIPInputStream gzipInput;

    private boolean finished;

    /**
     * @param input the compressed request stream
     * @throws IOException if the gzip header cannot be read
     */
    GZipRequestStream(ServletInputStream input) throws IOException {
        this.input = input;
        // The GZIPInputStream constructor reads the gzip header at once, so this blocks on the
        // body and throws on a body without a valid header.
        this.gzipInput = new GZIPInputStream(input);
    }

    @Override
    public int read() throws IOException {
        final int b = gzipInput.read();
        // Only a read that returns -1 makes isFinished report true.
        finished = b < 0;
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        final int n = gzipInput.read(buffer, offset, length);
        finished = n < 0;
        return n;
    }

    @Override
    public int available() throws IOException {
        return gzipInput.available();
    }

    @Override
    public void close() throws IOException {
        // Closing the gzip stream also closes the request stream it wraps.
        gzipInput.close();
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        return input.isReady();
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        input.setReadListener(readListener);
    }
}
