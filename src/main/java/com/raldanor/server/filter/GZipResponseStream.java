package com.raldanor.server.filter;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Response stream that gzip compresses what the application writes.
 */
class GZipResponseStream extends ServletOutputStream {

    private final ServletOutputStream output;

    private final GZIPOutputStream gzipOutput;

    private boolean finished;

    /**
     * @param output the response stream that receives the compressed data
     * @throws IOException if the gzip header cannot be written
     */
    GZipResponseStream(ServletOutputStream output) throws IOException {
        this.output = output;
        // With syncFlush on, flush sends the data compressed so far to the client rather than
        // leaving it in the deflater.
        this.gzipOutput = new GZIPOutputStream(output, true);
    }

    @Override
    public void write(int b) throws IOException {
        gzipOutput.write(b);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        gzipOutput.write(buffer, offset, length);
    }

    @Override
    public void flush() throws IOException {
        // After finish the trailer has been written, so only the deflater flush is skipped.
        if (!finished) {
            gzipOutput.flush();
        }
    }

    /**
     * Writes the gzip trailer and flushes the response, leaving it open. Later calls do nothing.
     *
     * @throws IOException if an I/O related error occurs.
     */
    void finish() throws IOException {
        if (!finished) {
            finished = true;
            gzipOutput.finish();
            output.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // The trailer is written before the response closes. finish does nothing the second time,
        // so a close after finish only closes.
        finish();
        output.close();
    }

    @Override
    public boolean isReady() {
        return output.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        output.setWriteListener(writeListener);
    }
}
