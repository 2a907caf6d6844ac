/*
 * Receives file bytes for a transaction opened earlier: the sid and tid request parameters look up
 * TransactionData, whose spooler URI and client type pick the target spooler and the reply format.
 * Multipart parts are streamed only when the request user owns that spooler, and each file part is
 * written into the spooler's working directory under the transaction's name. An upload cut short,
 * recognized by TruncatedPartException or by connector-specific messages, is logged at info level
 * and still answered with success, while other I/O errors produce a 500 reply.
 */
package com.raldanor.server.upload;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.services.multipart.DefaultPartParserFactory;
import com.raldanor.server.services.multipart.FilePart;
import com.raldanor.server.services.multipart.Part;
import com.raldanor.server.services.multipart.PartParser;
import com.raldanor.server.services.multipart.PartParserFactory;
import com.raldanor.server.services.multipart.TruncatedPartException;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadTransaction extends BaseUpload {

    private static final long serialVersionUID = 7926081175600989689L;
    /**
     * Substrings matched against exception messages to recognize a client that dropped the
     * connection over SSL or behind an AJP connector.
     */
    private static final String SSL_CANCEL_UPLOAD_ERROR_MSG = "SSL peer shut down incorrectly";
    private static final String AJP_CANCEL_UPLOAD_ERROR_MSG = "Socket read failed";

    @Override
    protected void post(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final String sid = req.getParameter("sid");
        final String tid = req.getParameter("tid");
        if (log().isDebugEnabled()) {
            log().debug(String.format("File upload for sid (%s), tid (%s)", sid, tid));
        }

        // Missing parameters or an unknown sid/tid leave no client type to choose a ClientReply,
        // so the error goes out directly through UploadUtils.
        final TransactionData uploadData = TransactionData.get(sid, tid);
        if (uploadData != null) {
            // The reply format follows the client type recorded when the transaction was created.
            final ClientReply reply = ClientReply.get(uploadData.getClientType(), resp);
            final Spooler spooler = spoolerRepository().getSpooler(uploadData.getSpoolerUri());
            if (spooler == null) {
                if (log().isErrorEnabled()) {
                    log().error(String.format("Spooler (%s) not found for sid (%s), tid (%s)", uploadData.getSpoolerUri(), sid, tid));
                }
                reply.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Missing spooler", String.format("No spooler associated to session '%s', transaction '%s'", sid, tid));
            } else {
                readFilesIfUserOwnsSpooler(req, reply, spooler, uploadData);
            }
        } else {
            UploadUtils.writeResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    UploadUtils.createError("Missing data", String.format("No data associated to session '%s', transaction '%s'", sid, tid)));
        }
    }

    private void readFilesIfUserOwnsSpooler(HttpServletRequest req, ClientReply reply, Spooler spooler, TransactionData transactionData)
            throws IOException {

        final User user = ServerUtils.getUserFrom(req);
        // Ownership is checked before any of the body is read; other users get a 403 reply and
        // nothing is written.
        if (spooler.belongsTo(user)) {
            try {
                // Success is reported only if readFiles finished without a non-cancellation
                // IOException.
                readFiles(req, spooler, transactionData);
                reply.success();
            } catch (IOException exc) {
                log().error(String.format("Unexpected error while reading HTTP POST request : %s - %s", exc.getClass().getName(), exc.getMessage()));
                reply.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server error", "Unexpected error while reading HTTP POST request");
            }
        } else {
            log().error("User (" + user.getUsername() + ") is not allowed to access spooler (" + spooler.getURI() + ")");
            reply.error(HttpServletResponse.SC_FORBIDDEN, "Access denied", "No permission to work on specified spooler");
        }
    }

    private void readFiles(HttpServletRequest req, Spooler spooler, TransactionData transactionData) throws IOException {
        if (log().isDebugEnabled()) {
            log().debug(String.format("Saving multipart request files to spooler (%s)", spooler.getWorkingDirectory()));
        }
        // Runs outside the try below, so any IOException it throws is not filtered for
        // cancellation and ends in a 500 reply.
        TransactionData.checkAndSetFileSize(req, transactionData.sid(), transactionData.tid(), log());
        try {
            final PartParser parser = createParser(req);
            // Reads parts until the parser returns null; the first non-file part stops reading,
            // and any parts after it are ignored.
            for (Part part = parser.readNextPart(); part != null; part = parser.readNextPart()) {
                if (part.isFile()) {
                    writeFile(spooler, (FilePart) part, transactionData);
                } else {
                    break;
                }
            }
        } catch (IOException exc) {
            log().debug("Unexpected error while reading HTTP POST request", exc);
            // A cancelled upload is swallowed here, so the caller still replies with success; any
            // other error is rethrown and becomes a 500.
            if (isCancelUploadError(exc)) {
                log().info(String.format("Unexpected end of HTTP POST request: %s - %s", exc.getClass().getName(), exc.getMessage()));
            } else {
                throw exc;
            }
        }
        if (log().isDebugEnabled()) {
            log().debug(String.format("Spooler files: %s", Arrays.asList(spooler.getWorkingDirectory().listFiles())));
        }
    }

    /**
     * The target name comes from the transaction, not from the part; it must be non-null and pass
     * UploadUtils.isValidSubpath for the working directory, otherwise the part is skipped with an
     * error log and no exception.
     */
    private void writeFile(Spooler spooler, FilePart filePart, TransactionData transactionData) throws IOException {
        final String filename = transactionData.getName();
        if (filename != null && UploadUtils.isValidSubpath(spooler.getWorkingDirectory(), filename)) {
            try {
                filePart.writeTo(new File(spooler.getWorkingDirectory(), filename));
                if (log().isDebugEnabled()) {
                    log().debug(String.format("Uploaded file (%s) written to (%s)", filename, spooler.getWorkingDirectory()));
                }
            } catch (IOException exc) {
                // On any write failure the partial file is deleted and the exception rethrown, and
                // readFiles then decides whether it counts as a cancellation.
                if (isCancelUploadError(exc)) {
                    if (log().isInfoEnabled()) {
                        log().info(String.format("Upload of file (%s) in spooler (%s) was interrupted: %s\nThe file is going to be removed.", filename,
                                spooler.getWorkingDirectory(), exc.getMessage()));
                    }
                    deleteFile(spooler, filename);
                } else {
                    log().warn(String.format("Unexpected error during upload of file (%s) in spooler (%s): %s - %s.\nThe file is going to be removed.",
                            filename, spooler.getWorkingDirectory(), exc.getClass().getName(), exc.getMessage()));
                }
                if (log().isDebugEnabled()) {
                    log().debug(String.format("Exception details uploading file (%s) in spooler (%s)", filename, spooler.getWorkingDirectory()), exc);
                }
                log().error(String.format("Unexpected error during upload of file (%s) in spooler (%s): %s - %s.\nThe file is going to be removed.",
                        filename, spooler.getWorkingDirectory(), exc.getClass().getName(), exc.getMessage()));
                deleteFile(spooler, filename);
                throw exc;
            }
        } else {
            log().error(String.format(
                    "Transaction tid (%s) for session sid (%s) doesn't contain a valid filename (%s) for FilePart name (%s) filename (%s)",
                    transactionData.tid(), transactionData.sid(), transactionData.getName(), filePart.getName(), filePart.getFileName()));
        }
    }

    /**
     * Example: IOException("Socket read failed: timeout") counts as a cancellation; an exception
     * with a null message counts only if it is a TruncatedPartException.
     */
    private boolean isCancelUploadError(IOException exc) {
        final String excMessage = exc.getMessage();
        return (exc instanceof TruncatedPartException) || (excMessage != null && isCancelUploadErrorMsg(excMessage));
    }

    private boolean isCancelUploadErrorMsg(final String excMessage) {
        return excMessage.contains(AJP_CANCEL_UPLOAD_ERROR_MSG) || excMessage.contains(SSL_CANCEL_UPLOAD_ERROR_MSG);
    }

    /**
     * deleteIfExists makes a file that was never created a no-op, and deletion errors are only
     * logged, so the original upload exception still propagates.
     */
    private void deleteFile(Spooler spooler, final String filename) {
        final File file = new File(spooler.getWorkingDirectory(), filename);
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException exc) {
            log().error(String.format("Error removing file (%s)", file), exc);
        }
    }

    /**
     * Creates a new factory for each request and passes it the content length read by ServerUtils.
     */
    private PartParser createParser(HttpServletRequest req) throws IOException {
        final PartParserFactory factory = new DefaultPartParserFactory();
        return factory.createParser(req, ServerUtils.getContentLength(req));
    }

    protected SpoolerRepository spoolerRepository() {
        return Utils.locate(SpoolerRepository.class);
    }

}
