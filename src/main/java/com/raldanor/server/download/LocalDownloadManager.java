/*
 * Checks a download request in stages: parameters, path and plugin, the hidden-file rule, spooler
 * existence, spooler ownership and file existence. Each failure is answered with an HTTP error
 * before any content is written. A file that passes is sent whole with a declared length, or
 * streamed from an offset while it keeps growing. Whatever happens during the transfer, a spooler
 * carrying FM_DOWNLOAD_ARCHIVE metadata is deleted afterwards.
 */
package com.raldanor.server.download;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.server.ConfiguredServlet;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Download manager reading the spooler files straight from the server's file system (the spoolers must
 * be visible from the server). A plain download sends the whole file; a streaming one sends it from the
 * requested offset and then what is appended to it, until it stays unchanged for the inactivity timeout.
 */
public class LocalDownloadManager extends AbstractDownloadManager {

    @Override
    public void executeDownload(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final StringBuffer uri = new StringBuffer();
        final StringBuffer file = new StringBuffer();
        if (!retrieveSpoolerUriFile(request, response, uri, file)) {
            ConfiguredServlet.error(request, response, "No download parameters in request URI (" + request.getRequestURI() + ")", null, HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        final String fileName = file.toString();
        // Only the last path element is tested for a leading dot, so "logs/.env" is refused unless
        // hidden files are allowed, while ".cache/out.txt" is not refused by this rule.
        if (!isValidFilePath(fileName) || !isValidPlugin(request.getParameter(PLUGIN))
                || (!allowHiddenFileDownload() && new File(fileName).getName().startsWith("."))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid file requested for download.");
            return;
        }

        final Spooler spooler = spoolerRepository().getSpooler(uri.toString());
        if (spooler == null) {
            getLog().error("Spooler URI (" + uri + ") does not exist");
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Spooler reference does not exist!");
            return;
        }
        final User user = ServerUtils.getUserFrom(request, spooler.getAgent().getName());
        // The user is given the agent's authority from the session before the ownership test
        // below, so that test sees it.
        user.use(ServerUtils.getAuthority(spooler.getAgent(), request.getSession()));
        if (!spooler.belongsTo(user)) {
            getLog().error("User (" + user.getUsername() + ") is not allowed to download file from spooler (" + spooler.getURI() + ")");
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorized to download the requested file");
            return;
        }
        final File target = new File(spooler.getWorkingDirectory(), fileName);
        if (!target.isFile()) {
            getLog().error("File (" + target + ") does not exist");
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "The file to download does not exist!");
            return;
        }

        try {
            final boolean streaming = isStreaming(request);
            setContentType(response, fileName, streaming, spooler);
            if (streaming) {
                stream(target, streamingOffset(request), response);
            } else {
                send(target, response);
            }
        } finally {
            // Runs in finally so a one-off archive spooler is deleted even when sending fails; a
            // ServiceExecuteException from the delete is only logged.
            if (spooler.getMetadata("FM_DOWNLOAD_ARCHIVE") != null) {
                try {
                    spoolerRepository().delete(spooler);
                } catch (final ServiceExecuteException e) {
                    getLog().warn(String.format("Unable to delete Spooler used for download: %s", spooler.getURI()), e);
                }
            }
        }
    }

    private void send(final File target, final HttpServletResponse response) throws IOException {
        final int wBufferSize = writeBufferSize();
        // A non-positive configured size leaves the container's buffer size as it is.
        if (wBufferSize > 0) {
            response.setBufferSize(wBufferSize);
        }
        response.setContentLengthLong(target.length());
        try (InputStream input = new FileInputStream(target)) {
            IOUtils.copyLarge(input, response.getOutputStream(), new byte[readBufferSize()]);
        }
    }

    /**
     * Streams the file from the offset: N &gt; 0 starts at its N-th byte, N &lt; 0 sends its last -N bytes.
     */
    private void stream(final File target, final long offset, final HttpServletResponse response) throws IOException {
        final OutputStream output = response.getOutputStream();
        try (RandomAccessFile input = new RandomAccessFile(target, "r")) {
            // A positive offset is one-based, so offset 1 seeks to byte 0. A negative offset
            // counts from the end: -100 on a 1000-byte file seeks to 900, and -2000 is clamped to
            // 0. Zero starts at the beginning.
            input.seek(offset > 0 ? offset - 1 : Math.max(0, offset < 0 ? input.length() + offset : 0));
            final byte[] buffer = new byte[readBufferSize()];
            long idleSince = System.currentTimeMillis();
            // Starting true makes the first end of file restart the idle clock and use the
            // after-data sleep.
            boolean gotData = true;
            while (true) {
                final int bytes = input.read(buffer);
                if (bytes > 0) {
                    output.write(buffer, 0, bytes);
                    gotData = true;
                    continue;
                }
                // Reached at end of file: what was written is flushed, so the client has it while
                // the file is idle.
                output.flush();
                final long now = System.currentTimeMillis();
                if (gotData) {
                    idleSince = now;
                } else if (now - idleSince >= streamInactivityTimeout()) {
                    getLog().debug("File (" + target + ") - Inactive state detected");
                    return;
                }
                // The sleep after data can differ from the idle sleep; gotData is then cleared, so
                // only a read that returns bytes marks the file as active again.
                Thread.sleep(gotData ? streamSleepTimeData() : streamSleepTime());
                gotData = false;
            }
        } catch (final InterruptedException ie) {
            // An interrupt ends the stream without an error, and the flag is restored for the
            // calling thread.
            Thread.currentThread().interrupt();
        }
    }
}
