/*
 * Sends a file stream to the download servlet over a raw TCP socket opened to the URI from
 * composeDownloadResponseURI. sendImpl writes a hand-built HTTP/1.0 POST header and then the
 * stream's bytes, and reads the response status line to judge success. No exception leaves
 * sendImpl: each failure is logged and recorded on the shared service through setError and
 * setErrorMessage. Socket no-delay, socket send buffer and write buffer sizes are read from
 * configuration properties on each send.
 */
package com.raldanor.server.download;

import com.raldanor.common.io.NullOutputStream;
import com.raldanor.common.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

/**
 * Stream the file to the servlet Download through a TCP connection opened by
 * this class. This class starts an outgoing TCP connection to the URL-ed
 * servlet, sends to it an HTTP POST with the data for downloading a file.
 */
class SocketStreamSender extends StreamSender {

    private static final String TCP_NO_DELAY = "ef.download.tcpnodelay";
    private static final String WRITE_BUFFER_SIZE =	"ef.download.write.buffer.size";
    private static final String SOCKET_BUFFER_SIZE = "ef.download.socket.buffer.size";

    /**
     * Used when the write buffer size property is absent or is not an integer.
     */
    private static final int DEFAULT_WRITE_BUFFER_SIZE = 64450;

    SocketStreamSender(final DownloadService service) {
        super(service);
    }


    @Override
    void sendImpl(final InputStream stream) {
        try {
            final URI downloadResponseURI = composeDownloadResponseURI();
            // The URI needs an explicit port, because getPort() returns -1 otherwise and the
            // Socket constructor rejects that with a runtime exception, which the outer catch
            // records as a socket-opening error.
            try (Socket socket = new Socket(downloadResponseURI.getHost(),
                    downloadResponseURI.getPort())) {

                // Options are applied before anything is written so that they govern the whole
                // transfer.
                setTcpNoDelay(socket);
                setSendBufferSize(socket);

                // The header is built before the output stream is opened, so a fault in building
                // it skips the inner handlers.
                final StringBuilder body = createPostHeader(downloadResponseURI);

                long totBytes;
                try {
                    // The size must be positive or the constructor throws
                    // IllegalArgumentException, which the inner catch does not handle and the
                    // outer catch records.
                    final BufferedOutputStream outStream = new BufferedOutputStream(
                        socket.getOutputStream(), writeBufferSize());
                    try {
                        // write the header
                        outStream.write(body.toString().getBytes(Utils.getDefaultCharset()));
                        // write the file
                        totBytes = IOUtils.copyLarge(stream, outStream);
                        // The flush pushes the buffered tail onto the socket before the response
                        // is read, so the server is not left waiting for body bytes.
                        outStream.flush();

                        if (getLog().isDebugEnabled()) {
                            getLog().debug(logMessage("Total bytes sent (" + totBytes	+ ")"));
                        }

                        // read response now
                        try {
                            final InputStream inStream = socket.getInputStream();
                            try {
                                final BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(inStream, Utils.getDefaultCharset()));

                                //first line, just parse just for logging and error handling
                                final String respLine = reader.readLine();
                                if (respLine != null) {
                                    final StringTokenizer tokenizer = new StringTokenizer(respLine);
                                    // For a status line such as "HTTP/1.0 500 Internal Server
                                    // Error", the first token is "HTTP/1.0" and the next is "500".
                                    String token = tokenizer.nextToken();	// skipping protocol

                                    if (getLog().isDebugEnabled()) {
                                        getLog().debug(logMessage("EF server HTTP response (" + respLine + ")"));
                                    }

                                    token = tokenizer.nextToken();	//get the code
                                    if (!token.equals("200")) {
                                        setError(true);
                                        // Switching the delimiter to newline returns the rest of
                                        // the line with its leading space, here " Internal Server
                                        // Error".
                                        setErrorMessage(tokenizer.nextToken("\n"));
                                    }
                                }

                                // read and discard the rest of the response
                                IOUtils.copy(reader, NullOutputStream.sharedInstance(), "UTF-8");
                                IOUtils.closeQuietly(reader);
                            } finally {
                                IOUtils.closeQuietly(inStream);
                            }
                        } catch (final NoSuchElementException nsee) {
                            getLog().error("What happened?", nsee);
                        } catch (final IOException ioe) {
                            if (getLog().isErrorEnabled()) {
                                getLog().error(logMessage("Error in consuming the InputStream of the socket to EF Server"),	ioe);
                            }
                        }
                    } catch (final RuntimeException exc) {
                        getLog().error("Error while sending data", exc);
                        setError(true);
                        setErrorMessage("Error in download the file");
                    } finally {
                        IOUtils.closeQuietly(outStream);
                    }
                } catch (final IOException ioe) {
                    getLog().error(logMessage("Error in writing data to the Socket output stream"), ioe);
                    setError(true);
                    setErrorMessage("Error in download the file");
                }
            }
        } catch (IOException|RuntimeException exc) {
            if (getLog().isErrorEnabled()) {
                getLog().error(logMessage("Error opening socket to the Download Servlet URL (" + downloadServletURI() + ")"), exc);
            }
            setError(true);
            setErrorMessage("Error in download the file");
        } catch (final URISyntaxException exc) {
            if (getLog().isErrorEnabled()) {
                getLog().error(logMessage("Download Servlet URL is syntatically wrong (" + downloadServletURI() + ")"), exc);
            }
            setError(true);
            setErrorMessage("Error in download the file.");
        }
    }

    /**
     * Create the POST header for EF file transmission.
     *
     * @return StringBuilder
     */
    private StringBuilder createPostHeader(final URI downloadResponseURI) {
        final StringBuilder header = new StringBuilder();
        // The query holds at least the downloadResponse parameter set by
        // composeDownloadResponseURI.
        header.append("POST ").append(downloadResponseURI.getPath()).append('?')
            .append(downloadResponseURI.getQuery()).append(" HTTP/1.0\r\n");
        header.append("Host: ").append(downloadResponseURI.getHost())
            .append(":").append(downloadResponseURI.getPort()).append("\r\n");
        header.append("Content-type: application/octet-stream").append("\r\n");

        // -1 marks an unknown length; Content-Length is then left out, which also happens when
        // fileLength() returns a negative value.
        long contentLength = -1;

        if (!isStreaming()) {
            contentLength = fileLength();
        }

        if (contentLength >= 0) {
            header.append("Content-Length: ").append(contentLength).append("\r\n");
            if (getLog().isDebugEnabled()) {
                getLog().debug("Set content-length to (" + contentLength + ")");
            }
        }
        header.append("Referer: ").append(downloadServletURI()).append("\r\n");
        //Create a cookie with the EFSESSION
        header.append(REQUEST_COOKIE_HEADER).append(": ")
        	.append(sessionId2Cookie()).append("\r\n");
        header.append(DOWNLOAD_REQUEST_UID_HEADER).append(": ")
        	.append(getReqID()).append("\r\n");
        header.append(ACTUAL_FILE_OFFSET_HEADER).append(": ")
            .append(getOffset()).append("\r\n");
        //Set HTTP Authentication
        if (hasAttribute(HTTP_AUTHENTICATION_HEADER)) {
        	header.append(HTTP_AUTHENTICATION_HEADER)
        		.append(": ").append(getAttribute(HTTP_AUTHENTICATION_HEADER))
        		.append("\r\n");
        	getLog().debug("Set HTTP Authentication header");
        }

        // The empty line ends the header, and sendImpl writes the body bytes right after it.
        header.append("\r\n");

        return header;
    }

    private void setSendBufferSize(final Socket socket) {
        final int wBufferSize = socketBufferSize();
        // The default -1, and also 0, leave the operating system's send buffer size unchanged.
        if (wBufferSize > 0) {
            try {
                socket.setSendBufferSize(wBufferSize);
                if (getLog().isDebugEnabled()) {
                    getLog().debug(logMessage("Set socket buffer size to ("	+ wBufferSize + ")"));
                }
            } catch (final Exception exc) {
                if (getLog().isErrorEnabled()) {
                    getLog().error(logMessage("Error setting socket send buffer size to (" + wBufferSize + ")"), exc);
                }
            }
        }
    }

    private String logMessage(final String message) {
        return "Request ID (" + getReqID() + ") - file (" + getFile() + ") - " + message;
    }

    private void setTcpNoDelay(final Socket socket) {
        try {
            // A streaming send always sets no-delay to true. Otherwise parseBoolean yields true
            // only for "true" in any letter case, and false when the property is null or any other
            // text.
            if(isStreaming()) {
            	socket.setTcpNoDelay(true);
                getLog().debug("Setting the TCP socket NO_DELAY");
            }
            //Otherwise TCP_NO_DELAY comes from the configuration property
            else socket.setTcpNoDelay(Boolean.parseBoolean(Utils.getProperty(TCP_NO_DELAY)));
        } catch (final SocketException sex) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Setting the TCP socket NO_DELAY ", sex);
            }
        }
    }


    @Override
    String type() {
        return "socket";
    }

    private int writeBufferSize() {
        // A value such as "abc" is logged and replaced by 64450. A value such as "0" parses
        // without error and is passed on to BufferedOutputStream.
        final String temp = Utils.getProperty(
            WRITE_BUFFER_SIZE, String.valueOf(DEFAULT_WRITE_BUFFER_SIZE));
        try {
            return Integer.parseInt(temp);
        } catch (final NumberFormatException nfe) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Invalid Download write buffer size (" + temp + ")", nfe);
            }
            return DEFAULT_WRITE_BUFFER_SIZE;
        }
    }

    private int socketBufferSize() {
        // "-1" is the default, so setSendBufferSize leaves the socket's buffer alone unless the
        // property is set to a positive number.
        final String temp = Utils.getProperty(SOCKET_BUFFER_SIZE, "-1");
        try {
            return Integer.parseInt(temp);
        } catch (final NumberFormatException nfe) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Invalid Download socket buffer size (" + temp + ")", nfe);
            }
            return -1;
        }
    }

}
