/*
 * Fakes an already finished Process whose output is a fixed string encoded as UTF-8. The text is
 * exposed as standard output when the exit code is 0 and as the error stream otherwise, and the
 * other stream is an empty shared one. waitFor returns the code at once, and destroy closes the
 * text stream.
 */
package com.raldanor.common.io;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implement a Process wrapping an Input String.
 */
public class AgentProcess extends Process {

    private final InputStream inputStream;
    private final int exitCode;


    public AgentProcess(final String text) {
        this(text, 0);
    }

    public AgentProcess(final String text, final int exitCode) {
        if (text == null) {
            throw new IllegalArgumentException("Input String cannot be null");
        } else {
            inputStream = new BufferedInputStream(org.apache.commons.io.IOUtils.toInputStream(text, "UTF-8"));
        }
        this.exitCode = exitCode;
    }

    @Override
    public OutputStream getOutputStream() {
        return NullOutputStream.sharedInstance();
    }

    @Override
    public InputStream getInputStream() {
        // With exit code 1 the text is only on getErrorStream; both getters hand out the same
        // stream object, so its bytes can be consumed once.
        return exitCode == 0 ? inputStream : NullInputStream.sharedInstance();
    }

    @Override
    public InputStream getErrorStream() {
        return exitCode != 0 ? inputStream : NullInputStream.sharedInstance();
    }

    @Override
    public int waitFor() {
        return exitCode;
    }

    @Override
    public int exitValue() {
        return exitCode;
    }

    /**
     * Make sure to close the Internal InputStream.
     */
    @Override
    public void destroy() {
        org.apache.commons.io.IOUtils.closeQuietly(inputStream);
    }
}
