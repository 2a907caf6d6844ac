package com.raldanor.common.strategy.scriptlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A print stream that replaces <code>System.out</code> or <code>System.err</code>: what a thread running a
 * scriptlet writes is captured for that thread (and read back with {@link #getInputStream()}), what other
 * threads write goes to the original stream.
 * <p>
 * A scriptlet may run another scriptlet in the same thread: captures are stacked. A capture is closed when
 * the scriptlet closes the stream, and dropped by {@link #unsetRunningScriptlet()} then {@link #clear()} once
 * read; a running (open) capture is never dropped.
 */
class ThreadLocalPrintStream extends PrintStream {

    /** One capture: the bytes written by a running scriptlet. */
    private static final class Capture extends ByteArrayOutputStream {
        /**
         * Cleared by close(). Only the top capture of the stack is checked, so once it is closed
         * this thread writes to the original stream until clear() pops it.
         */
        private boolean open = true;
        /**
         * Set only on a closed capture, and clear() pops only released ones, so an open capture is
         * never dropped.
         */
        private boolean released;
    }

    /**
     * One stack per thread, so a nested scriptlet's output is kept apart from the outer one's.
     */
    private final ThreadLocal<Deque<Capture>> captures = ThreadLocal.withInitial(ArrayDeque::new);

    private final PrintStream original;

    ThreadLocalPrintStream(PrintStream original) {
        super(original, true);
        this.original = original;
    }

    /**
     * Starts capturing what the current thread writes.
     */
    void setRunningScriptlet() {
        captures.get().push(new Capture());
    }

    /**
     * Marks the finished capture of the current thread as read.
     */
    void unsetRunningScriptlet() {
        Capture capture = captures.get().peek();
        if (capture != null && !capture.open)
            capture.released = true;
    }

    /**
     * Drops the finished and read capture of the current thread.
     */
    void clear() {
        Capture capture = captures.get().peek();
        if (capture != null && capture.released)
            captures.get().pop();
    }

    /**
     * @return the bytes captured for the current thread
     */
    InputStream getInputStream() {
        Capture capture = captures.get().peek();
        // With no capture this is an empty stream rather than null.
        return new ByteArrayInputStream(capture == null ? new byte[0] : capture.toByteArray());
    }

    /**
     * @return true if the current thread's scriptlet has written on this stream
     */
    boolean isActive() {
        Capture capture = captures.get().peek();
        return capture != null && capture.size() > 0;
    }

    private Capture openCapture() {
        Capture capture = captures.get().peek();
        return capture != null && capture.open ? capture : null;
    }

    @Override
    public void write(int b) {
        Capture capture = openCapture();
        if (capture != null)
            capture.write(b);
        else
            super.write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        Capture capture = openCapture();
        if (capture != null)
            capture.write(buf, off, len);
        else
            super.write(buf, off, len);
    }

    @Override
    public void flush() {
        if (openCapture() == null)
            super.flush();
    }

    /**
     * Closes the running scriptlet's capture; the standard streams themselves stay open.
     */
    @Override
    public void close() {
        Capture capture = openCapture();
        if (capture != null)
            capture.open = false;
        else if (original instanceof ThreadLocalPrintStream)
            original.close();
        else
            flush();
    }
}
