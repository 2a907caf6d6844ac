/*
 * Runs a download command on the spooler's agent and forwards that command's standard output to a
 * download servlet for one requested file. The constructor binds the request's user, session id,
 * anti-CSRF token and spooler environment, then installs a DownloadActionInfo whose command()
 * builds the shell line. When the process runs, update() closes its input and wraps its output in
 * a mark-capable stream. In non-streaming mode it reads a length header, then probes for data and
 * resolves the servlet URI. A DownloadType sender posts the stream, after which stderr and the
 * exit code are collected. Senders read shared state such as offset, fileLength, cookie and token
 * through the package-private getters.
 */
package com.raldanor.server.download;

import com.raldanor.common.User;
import com.raldanor.common.io.ByteArrayKMP;
import com.raldanor.common.io.RaldaNorFilterInputStream;
import com.raldanor.common.io.RaldaNorFilterReader;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.BaseActionInfo;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.ShellEscape;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.utils.ServerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.owasp.csrfguard.CsrfGuard;
import org.owasp.csrfguard.session.LogicalSession;

class DownloadService extends BaseService {

    /**
     * Attribute key; when present, getDownloadBinDirectory takes the command directory from the
     * named plugin instead of the server property. It is package-private so callers in this
     * package can set it.
     */
    static final String DOWNLOAD_PLUGIN = "ef.download.plugin";
    private static final String SESSION_COOKIE_NAME = "JSESSIONID";

    private static final String DOWNLOAD_SERVER_URL = "ef.download.server.url";
    /**
     * Read only when downloadManager is null; the value is lowercased and passed to
     * DownloadType.valueOf, so it must match one of the enum constant names.
     */
    private static final String HIDDEN_DOWNLOAD_HTTPPOST_LIBRARY = "ef.download.post.library"; // 'direct','httpclient','socket'

    private final String file;
    private final String reqID;
    private final String sessionID;
    private final String antiCsrfToken;
    private final boolean doStreaming;

    /**
     * Starts as the size given with the request; in non-streaming mode a valid length header from
     * the process replaces it.
     */
    private long fileLength;
    private String downloadServletURI;
    /**
     * Makes fixDownloadServletURI take effect once, even if update runs more than once.
     */
    private boolean alreadyFixedURI = false;
    /**
     * Positive values are a 1-based start byte, negative values count back from the end, and zero
     * means the first byte; normalizeOffset rewrites it to the positive form.
     */
    private long offset;

    private String errorMsg;
    /**
     * When non-null, postFile2Server always uses the direct sender and ignores the library
     * property.
     */
    private final transient RemoteDownloadManager downloadManager;

    /**
     * The spooler is set before setDefaultEnvironment and setDefaultAttributes, which read it. The
     * fields used by the action's command (file, offset, fileLength) are assigned before
     * setAction.
     */
    DownloadService(HttpServletRequest request, RemoteDownloadManager downloadManager, Spooler spooler, String file,
            long requestFileSize, String URI, String reqID, long inactiveTime, boolean doStreaming, long offset) {

        final User user = ServerUtils.getUserFrom(request, spooler.getAgent().getName());
        user.use(ServerUtils.getAuthority(spooler.getAgent(), request.getSession()));
        setUser(user);
        setSpooler(spooler);
        // EF_SPOOLER_TYPE is exported only when the spooler carries that metadata.
        final Spooler.Metadata spoolerType = spooler.getMetadata("EF_SPOOLER_TYPE");
        if (spoolerType != null) {
            setEnv("EF_SPOOLER_TYPE", spoolerType.getValue());
        }
        setWantsEndDelimiter(false);

        this.file = file;
        this.downloadServletURI = URI;
        this.reqID = reqID;
        this.sessionID = request.getSession().getId();
        this.antiCsrfToken = resolveAntiCsrfToken(request);
        this.doStreaming = doStreaming;
        this.offset = offset;
        this.downloadManager = downloadManager;
        this.fileLength = requestFileSize;

        setAction(action());
        setDefaultEnvironment(sessionID, spooler);
        setDefaultAttributes();
    }

    /**
     * Returns the CSRFGuard master token for the request's logical session. It returns null when
     * no session can be extracted or when any exception occurs, which is logged as a warning, so
     * senders may see a null token.
     */
    private String resolveAntiCsrfToken(HttpServletRequest request) {
        try {
            final CsrfGuard csrfGuard = CsrfGuard.getInstance();
            final LogicalSession logicalSession = csrfGuard.getLogicalSessionExtractor().extract(request);
            if (logicalSession == null) {
                return null;
            }
            return csrfGuard.getTokenService().getMasterToken(logicalSession.getKey());
        } catch (Exception e) {
            getLog().warn("Failed to resolve anti-csrf-token", e);
            return null;
        }
    }

    private void setDefaultAttributes() {
        setAttribute("agent.info.key", getSpooler().getAgent());
        // SU_PROFILE is stored as the string "false", while the two AVOID_ flags are stored as
        // Boolean objects.
        setAttribute("SU_PROFILE", Boolean.FALSE.toString());
        setAttribute("AVOID_CHMOD", Boolean.TRUE);
        setAttribute("AVOID_CHANGE_OWNERSHIP", Boolean.TRUE);
    }

    private void setDefaultEnvironment(String sessionID, Spooler spooler) {
        // The service URI has the form //agentName/download, and EF_SESSION passes the HTTP
        // session id to the command.
        setURI("//" + spooler.getAgent().getName() + "/download");
        setEnv("EF_AGENT", spooler.getAgent().getName());
        setEnv("EF_ROOT", Utils.getEfRoot());
        setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
        setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());
        setEnv("EF_ROOT_CONTEXT", Utils.getRootContext());
        setEnv("EF_SESSION", sessionID);
    }

    @Override
    protected Log getLog() {
        return super.getLog();
    }

    @Override
    protected void setError(boolean error) {
        super.setError(error);
    }

    @Override
    protected ActionInfo createAction() {
        return new DownloadActionInfo();
    }

    @Override
    public void update(final Process process) {

        // Closing the process input first means the command gets end-of-input instead of waiting
        // for data that never arrives.
        closeOutputStream(process.getOutputStream()); // close output stream!!!
        if (getLog().isDebugEnabled()) {
            getLog().debug("Request ID (" + getReqID() + ") - file (" + getFile() + ") - Reading from process");
        }

        try {
            // The later steps call mark/reset on this stream, so it must support marking.
            final InputStream stream = createMarkSupportedInputStream(process);
            try {
                // The length header is consumed before the probe byte, so the probe then sees the
                // first byte of file data.
                updateFileLength(stream);
                if (checkProcessStartedCorrectly(process, stream)) {
                    fixDownloadServletURI();
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Request ID (" + getReqID() + ") - file (" + getFile()
                                + ") - Connecting to download URL (" + getDownloadServletURI() + ")");
                    }
                    postFile2Server(stream);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Request ID (" + getReqID() + ") - file (" + getFile() + ") - Data posted");
                    }
                }
            } finally {
                IOUtils.closeQuietly(stream);
            }

        } catch (final IOException e) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Request ID (" + getReqID() + ") - file (" + getFile() + ") - Error reading stream", e);
            }
            return;

        } finally {
            try {
                // Stderr and the exit code are captured before destroy; destroy sits in an inner
                // finally so it runs even if buffer collection throws.
                updateErrorBuffers(process);
            } finally {
                process.destroy();
            }
        }
    }

    /**
     * Reads one byte after mark(2). On end-of-stream it waits for the process and treats exit code
     * 0 as success, for example an empty file. Otherwise reset() puts the byte back, so nothing is
     * lost before posting. A nonzero exit with no output returns false and nothing is posted.
     */
    private boolean checkProcessStartedCorrectly(Process process, InputStream stream) throws IOException {
        boolean processStartedCorrectly = true;
        stream.mark(2);
        if (stream.read() == -1) // read one byte for checking the stream state.
        {
            try {
                processStartedCorrectly = process.waitFor() == 0;
            } catch (final InterruptedException e) {
                // An interrupted wait is treated as a failed start.
                processStartedCorrectly = false;
            }
        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Request ID (" + getReqID() + ") - file (" + getFile() + ") - stream has at least one byte");
            }
            stream.reset();
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("Request ID (" + getReqID() + ") - file (" + getFile() + ") - process started correctly ("
                    + processStartedCorrectly + ")");
        }
        return processStartedCorrectly;
    }

    private void updateFileLength(InputStream stream) throws IOException {
        // Streaming output carries no length header, so fileLength stays at the requested size; a
        // negative parse result also leaves it unchanged.
        if (!isStreaming()) {
            final long calculatedFileLength = readFileLengthFrom(stream);
            if (calculatedFileLength >= 0) {
                fileLength = calculatedFileLength;
            }
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("Request ID (" + getReqID() + ") - file (" + getFile() + ") - fileLength is ("
                    + fileLength + ")");
        }
    }

    /**
     * Parses a decimal length header from at most the first 20 bytes, ending where ByteArrayKMP
     * finds a 0 byte. For output "1234", 0, data…, index is 4, the text "1234" parses to 1234, and
     * reset plus skip(5) leave the stream at the first data byte.
     */
    private long readFileLengthFrom(final InputStream stream) throws IOException {
        long calculatedFileLength = -1;
        try {
            final byte[] size = new byte[20];
            // The read limit of 24 exceeds the 20 bytes read, so reset() stays valid.
            stream.mark(size.length + 4);
            final int bytesRead = stream.read(size);
            if (bytesRead > 0) {
                final ByteArrayKMP kmp = new ByteArrayKMP((byte) 0);
                final int index = kmp.search(size, 0, bytesRead);
                final int length = (index > 0) ? index : bytesRead;
                if (index > 0) {
                    // If the read ended exactly at the separator, the stream is already past it
                    // and no reset is needed.
                    if (bytesRead > (index + 1)) {
                        stream.reset();
                        stream.skip(index + 1);
                    }
                } else {
                    // With no separator after the first byte, all bytes read are parsed as the
                    // length and one more byte is skipped; end-of-stream here becomes an
                    // IOException.
                    if (stream.skip(1) != 1) {
                        throw new IOException("Unable to skip 1 byte reading file size");
                    }
                }
                calculatedFileLength = Long.parseLong(new String(size, 0, length).trim());
            }
        } catch (final NumberFormatException e) {
            if (getLog().isErrorEnabled()) {
                getLog().error(
                        "Request ID (" + getReqID() + ") - file (" + getFile() + ") - Error reading fileLength", e);
            }
        }

        return calculatedFileLength;
    }

    /**
     * Flushes and closes the process input; an IOException is only logged, so update continues
     * reading output.
     */
    private void closeOutputStream(OutputStream outputStream) {
        try {
            outputStream.flush();
            outputStream.close();
            if (getLog().isDebugEnabled()) {
                getLog().debug("Request ID (" + getReqID() + ") - file (" + getFile() + ") - Closed process OutputStream.");
            }
        } catch (final IOException e) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Request ID (" + getReqID() + ") - file (" + getFile() + " - Error closing process OutputStream.");
            }
        }
    }

    private void postFile2Server(InputStream stream) {
        // Defaults to the HTTP-client sender; for example, a property value of "Socket" becomes
        // "socket" and selects SocketStreamSender.
        final String type = Utils.getProperty(HIDDEN_DOWNLOAD_HTTPPOST_LIBRARY, "httpclient").toLowerCase();
        if (getLog().isInfoEnabled()) {
            getLog().info(HIDDEN_DOWNLOAD_HTTPPOST_LIBRARY + "=" + type);
        }
        DownloadType downloadType = DownloadType.direct;
        if (downloadManager == null) {
            downloadType = DownloadType.valueOf(type);
        }
        downloadType.send(this, stream);
    }

    /**
     * Reads the filtered stderr twice. With the preceding-read flag on, lines go to
     * profileStderrBuffer; after the flag is cleared, the remaining lines go to stderrBuffer.
     * Lines are joined with "\n" and no trailing newline is added.
     */
    private void updateErrorBuffers(final Process process) {
        final RaldaNorFilterReader err = new RaldaNorFilterReader(new InputStreamReader(process.getErrorStream()),
                getUniqueID(), true);
        try {
            String toAppend = "";
            String line;
            while ((line = err.readLine()) != null) {
                profileStderrBuffer.append(toAppend).append(line);
                toAppend = "\n";
            }
            err.setReadPreceding(false);
            toAppend = "";
            while ((line = err.readLine()) != null) {
                stderrBuffer.append(toAppend).append(line);
                toAppend = "\n";
            }
        } catch (final IOException ioe) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Exception updating buffer from STDERR", ioe);
            }
        } finally {
            IOUtils.closeQuietly(err);
        }

        if (isThereProfileStderr() && getLog().isDebugEnabled() && getLog().isDebugEnabled()) {
            getLog().debug(
                    "Request ID (" + getReqID() + ") - file (" + getFile() + ") - user" + getUser().getUsername()
                            + " - User's profile error stream is\n" + profileStderrBuffer);
        }
        if (isThereApplicationStderr() && getLog().isDebugEnabled() && getLog().isDebugEnabled()) {
            getLog().debug(
                    "Request ID (" + getReqID() + ") - file (" + getFile() + ") - Application error stream is\n"
                            + stderrBuffer);
        }

        // Polls exitValue up to three times, sleeping 100 ms and then 200 ms between tries, so it
        // waits at most about 300 ms in total.
        int exitValue = Integer.MIN_VALUE;
        boolean terminated = false;
        for (int i = 1; i <= 3 && !terminated; i++) {
            try {
                exitValue = process.exitValue();
                terminated = true;
            } catch (final IllegalThreadStateException itse) {
                if (i == 3) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(
                                "Request ID (" + getReqID() + ") - file (" + getFile() + ") - Thread State Exception:",
                                itse);
                    }
                } else {
                    try {
                        Thread.sleep(i * 100L);
                    } catch (final InterruptedException e) {
                        // nothing to do
                    }
                }
            }
        }
        // If the process is still running, the code and error flag are left unchanged; update
        // destroys the process afterwards.
        if (!terminated) {
            getLog().warn("Request ID (" + getReqID() + ") - file (" + getFile() + ") - Process not terminated.");
            return;
        }
        setCode(exitValue);
        // Any nonzero exit code marks the service as failed.
        setError(exitValue != 0);
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "Request ID (" + getReqID() + ") - file (" + getFile()
                            + ") - Process exited with exit code (" + exitValue + ")");
        }
    }

    @Override
    public int exitCode() {
        return super.exitCode();
    }

    @Override
    protected boolean useUniqueID() {
        return false;
    }

    String getReqID() {
        return reqID;
    }

    void setErrorMessage(String msg) {
        this.errorMsg = msg;
    }

    /**
     * When no message is set, builds one from the profile stderr, a "\n--\n" separator and the
     * application stderr, and caches it. Later buffer changes therefore show up only while the
     * cached text is void.
     */
    @Override
    public String getErrorMessage() {
        final StringBuilder err = new StringBuilder();
        if (Utils.isVoid(errorMsg)) {
            if (isThereProfileStderr()) {
                err.append(profileStderrBuffer.toString()).append("\n--\n");
            }
            if (isThereApplicationStderr()) {
                err.append(stderrBuffer);
            }
            // cache
            setErrorMessage(err.toString());
        }
        return errorMsg;
    }

    void setOffset(long offset) {
        this.offset = offset;
    }

    long getFileLength() {
        return fileLength;
    }

    String getFile() {
        return file;
    }

    @Override
    protected void resetBuffers() {
        super.resetBuffers();
    }

    /**
     * Precedence: the ef.download.server.url property replaces the whole URI. Failing that, the
     * EF_RMI_CLIENT_HOST attribute replaces only the host. Otherwise the URI passed to the
     * constructor is kept.
     */
    private void fixDownloadServletURI() {
        if (alreadyFixedURI) {
            return;
        }
        alreadyFixedURI = true;

        // first check if an ef.property is set!
        String downloadURL = Utils.getProperty(DOWNLOAD_SERVER_URL);
        if (!Utils.isVoid(downloadURL)) {
            downloadServletURI = downloadURL;
            return;
        }

        // second check if the RMI client host attribute is set!
        final String rmiClientHost = (String) getAttribute("EF_RMI_CLIENT_HOST");
        if (Utils.isVoid(rmiClientHost)) {
            getLog().debug("RMI client host is void");
            return;
        }

        downloadServletURI = Utils.changeUriHost(getDownloadServletURI(), rmiClientHost);
        return;
    }

    /**
     * Filters the process output with a delimiter built from the unique id plus "_START". If that
     * wrapper cannot be created, a BufferedInputStream is used instead; it still supports
     * mark/reset but does no delimiter filtering.
     */
    private InputStream createMarkSupportedInputStream(final Process process) {
        try {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Request ID (" + getReqID() + ") - file (" + getFile()
                                + ") - creating RaldaNorFilterInputStream");
            }
            final String delimiterID = getUniqueID() + "_START";
            return new RaldaNorFilterInputStream(delimiterID, process.getInputStream());
        } catch (final IOException ioe) {
            if (getLog().isErrorEnabled()) {
                getLog().error("I/O error reading file stream", ioe);
            }
            return new BufferedInputStream(process.getInputStream());
        }
    }

    long getOffset() {
        return offset;
    }

    /**
     * Builds a "JSESSIONID=<id>" cookie so the sender's post joins the same HTTP session as the
     * originating request.
     */
    String sessionId2Cookie() {
        return new StringBuilder().append(SESSION_COOKIE_NAME).append("=").append(sessionID).toString();
    }

    String getAntiCsrfToken() {
        return antiCsrfToken;
    }

    String getDownloadServletURI() {
        return downloadServletURI;
    }

    public boolean isStreaming() {
        return doStreaming;
    }

    /**
     * Builds the shell command line run on the agent for the requested file.
     */
    private class DownloadActionInfo extends BaseActionInfo {

        private final String EF_PLUGIN_ROOT = Utils.getEfRoot() + File.separator + "plugins" + File.separator;

        private static final String DOWNLOAD_COMMAND_BIN = "ef.download.bin";
        private final String DEFAULT_DOWNLOAD_COMMAND_BIN = EF_PLUGIN_ROOT + "ef" + File.separator + "bin" + File.separator;

        private static final String STREAM_DOWNLOAD_COMMAND = "ef.stream.download";

        private final String FULLPATH_DOWNLOAD_WRAPPER_COMMAND = EF_PLUGIN_ROOT + "ef" + File.separator + "bin"
                + File.separator + "ef.download.wrapper";

        private DownloadActionInfo() {
            super("submit", "os", null, "sh", null);
            setOutputType("text/plain");
        }

        @Override
        public String command() {

            final File dir = DownloadService.this.getSpooler().getWorkingDirectory();
            if (DownloadService.this.getLog().isDebugEnabled()) {
                DownloadService.this.getLog().debug(
                        "Spooler dir (" + dir.getAbsolutePath() + ") - File name (" + file + ")");
            }
            final File target = new File(dir, file);
            // Throws IllegalArgumentException when the normalized path leaves the working
            // directory; for example, a file of "../x" resolves beside the spooler directory and
            // is rejected.
            checkInsideSpooler(dir, target);
            final String command;
            if (DownloadService.this.isStreaming()) {
                // Here fileLength is still the requested size, because the header is read only in
                // non-streaming mode.
                command = "\"" + getDownloadBinDirectory() + STREAM_DOWNLOAD_COMMAND + "\" \"" + normalizeOffset(fileLength) + "\"";
            } else {
                command = "\"" + FULLPATH_DOWNLOAD_WRAPPER_COMMAND + "\" " + getDownloadBinDirectory();
            }

            return command + " \"" + ShellEscape.escape(target.getAbsolutePath()) + "\" || exit $?";
        }

        private void checkInsideSpooler(final File dir, final File target) {
            final Path base = dir.toPath().toAbsolutePath().normalize();
            if (!target.toPath().toAbsolutePath().normalize().startsWith(base)) {
                throw new IllegalArgumentException("File (" + file + ") is outside of spooler directory");
            }
        }

        /**
         * Examples with fileLength 1000: offset 0 gives +1, offset 500 gives +500, offset -1 gives
         * 1000 (the last byte), and offset -10 gives 991. Offset -2000 gives -999, which is
         * clamped to +1.
         */
        private String normalizeOffset(final long fileLength) {
            long actualOffset = 1L;

            if (offset > 0L) {
                actualOffset = offset; // chunked download
            } else if (offset < 0L) {
                // negative download Offset -1 = last byte
                actualOffset = fileLength + offset;
                actualOffset++;
                actualOffset = (actualOffset > 0) ? actualOffset : 1L;
            }

            if (DownloadService.this.getLog().isDebugEnabled()) {
                DownloadService.this.getLog().debug(
                        "File length (" + fileLength + ") - requested offset (" + offset + ") - normalized offset("
                                + actualOffset + ")");
            }
            // Writing the result back makes offset positive, so a second call returns the same
            // value and senders read the normalized start.
            offset = actualOffset; // update offset here (saves further calculation)
            return "+" + offset;
        }

        /**
         * The plugin attribute wins over the server property, which wins over the built-in ef/bin
         * default. A trailing separator is appended so command names can be concatenated directly.
         */
        private String getDownloadBinDirectory() {

            // first priority: plugin attribute
            if (DownloadService.this.hasAttribute(DOWNLOAD_PLUGIN)) {
                return EF_PLUGIN_ROOT + DownloadService.this.getAttribute(DOWNLOAD_PLUGIN) + File.separator + "bin" + File.separator;
            }

            // second option: download bin directory (per server)
            String downloadBin = Utils.getProperty(DOWNLOAD_COMMAND_BIN, DEFAULT_DOWNLOAD_COMMAND_BIN);
            if (!downloadBin.endsWith(File.separator)) {
                downloadBin += File.separator;
            }

            return downloadBin;

        }
    }

    /**
     * The constant names are the accepted values of the library property after lowercasing.
     */
    private enum DownloadType {
        direct {
            @Override
            StreamSender createSender(DownloadService service) {
                return new DirectStreamSender(service, service.downloadManager);
            }
        },
        httpclient {
            @Override
            StreamSender createSender(DownloadService service) {
                return new HttpStreamSender(service);
            }
        },
        socket {
            @Override
            StreamSender createSender(DownloadService service) {
                return new SocketStreamSender(service);
            }
        };

        /**
         * Each call creates a fresh sender for the given service and hands it the whole stream.
         */
        final void send(final DownloadService service, final InputStream stream) {
            final StreamSender sender = createSender(service);
            sender.send(stream);
        }

        abstract StreamSender createSender(final DownloadService service);
    }

}
