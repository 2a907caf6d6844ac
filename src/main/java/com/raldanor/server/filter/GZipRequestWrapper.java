package com.raldanor.server.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps the request to uncompress it if needed.
 */
class GZipRequestWrapper extends HttpServletRequestWrapper {

    /**
     * The request stream to be used by the application.
     */
    private GZipRequestStream gzipRequestStream;

    /**
     * The reader to be used by the application.
     */
    private BufferedReader bufferedReader;

    /**
     * Constructor
     *
     * @param request the request associate with this wrapper.
     */
    GZipRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServletInputStream getInputStream() throws IOException {

        // The stream is created once, so repeated calls share one decompressing stream and its
        // read position.
        if (gzipRequestStream == null) {
            gzipRequestStream = new GZipRequestStream(getRequest().getInputStream());
        }

        return gzipRequestStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BufferedReader getReader() throws IOException {

        if (bufferedReader == null) {
            // The reader is built over getInputStream, so it sees decompressed bytes and shares
            // the stream with any direct stream reads.
            bufferedReader = new BufferedReader(new InputStreamReader(getInputStream()));
        }

        return bufferedReader;
    }
}
