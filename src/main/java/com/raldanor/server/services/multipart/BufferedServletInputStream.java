/*
 * Adapts any input stream to the servlet input API, reading through a 64 KiB buffer. It supports
 * blocking reads only, so it always reports ready and refuses read listeners.
 */
package com.raldanor.server.services.multipart;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A buffered, blocking {@link ServletInputStream} over any input stream.
 */
public class BufferedServletInputStream extends ServletInputStream {

    private final InputStream in;
    private boolean finished;

    public BufferedServletInputStream(InputStream in) {
        this.in = new BufferedInputStream(in, 64 * 1024);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // isFinished turns true once a read returns -1.
        finished = b < 0;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        finished = n < 0;
        return n;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        // Callers must read in blocking mode, so any listener registration fails.
        throw new IllegalStateException("Blocking stream");
    }

    @Override
    public void close() throws IOException {
        // Closing the buffer also closes the wrapped stream.
        in.close();
    }
}
