/*
 * Tracks per-upload state in a static two-level map from session id to transaction id to data,
 * shared by every caller in the JVM; each static method that touches the map is synchronized on
 * the class. newData creates or returns the entry for a transaction, get looks it up, and remove
 * and clear drop entries. checkAndSetFileSize checks the request's content length plus the sizes
 * already recorded for the session against the upload limit, then records the new size on the
 * transaction entry. The name, hash and size of an entry are set separately after it is created.
 */
package com.raldanor.server.upload;

import com.raldanor.common.utils.log.Log;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

final class TransactionData
{
    // session id -> (transaction id -> transaction data)
    private static final Map<String, Map<String, TransactionData>> dataMap = new HashMap<String, Map<String, TransactionData>>();

    private final String sid;
    private final String tid;

    private final String                         spoolerUri;
    private final ClientType                     client;

    private String name;
    private String hash;
    private long size;

    private TransactionData (
        final String sid,
        final String tid,
        final String spoolerUri,
        final ClientType client)
    {
        this.sid = sid;
        this.tid = tid;
        this.spoolerUri = spoolerUri;
        this.client = client;
        // Size starts at 0, so a transaction adds nothing to its session total until
        // checkAndSetFileSize records one.
        this.size = 0;
    }

    String sid ()
    {
        return this.sid;
    }

    String tid ()
    {
        return this.tid;
    }

    void setHash (final String hash)
    {
        this.hash = hash;
    }

    String getHash ()
    {
        return this.hash;
    }

    void setName (final String name)
    {
        this.name = name;
    }

    String getName ()
    {
        return this.name;
    }

    String getSpoolerUri ()
    {
        return this.spoolerUri;
    }

    ClientType getClientType ()
    {
        return this.client;
    }

    void setSize (final long size)
    {
        this.size = size;
    }

    long getSize ()
    {
        return this.size;
    }

    @Deprecated
    static synchronized TransactionData newData (
        final String sid,
        final String tid,
        final String spoolerUri)
    {
        // Defaults the client to FineUploader.
        return newData(sid, tid, spoolerUri, ClientType.FineUploader);
    }

    static synchronized TransactionData newData (
        final String sid,
        final String tid,
        final String spoolerUri,
        final ClientType clientType)
    {
        final Map<String, TransactionData> transactions = dataMap.computeIfAbsent(sid,
                                                                                  k -> new HashMap<String, TransactionData>());
        // computeIfAbsent returns an existing entry untouched, so a repeated sid and tid keeps the
        // first spoolerUri and client type and ignores the new ones.
        return transactions.computeIfAbsent(tid, t -> new TransactionData(sid,
                                                                          t,
                                                                          spoolerUri,
                                                                          clientType));
    }

    static synchronized TransactionData get (
        final String sid,
        final String tid)
    {
        TransactionData data = null;
        final Map<String, TransactionData> transactions = dataMap.get(sid);
        if (transactions != null) {
            data = transactions.get(tid);
        }

        // Null when either the session or the transaction is unknown.
        return data;
    }

    static synchronized void clear ()
    {
        dataMap.clear();
    }

    static synchronized void remove (final String sid)
    {
        dataMap.remove(sid);
    }

    static synchronized void remove (
        final String sid,
        final String tid)
    {
        if (dataMap.containsKey(sid)) {
            // Only the transaction is dropped; the session's inner map stays even when it becomes
            // empty.
            dataMap.get(sid).remove(tid);
        }
    }

    public static synchronized void checkAndSetFileSize (
        final HttpServletRequest request,
        final String sid,
        final String tid,
        final Log log)
        throws IOException
    {

        final long fileSize = ServerUtils.getContentLength(request);

        // The session total includes every recorded transaction, this tid too if it already has a
        // size from an earlier call.
        final long uploadSize = getUploadSessionSize(sid, log);

        log.debug(String.format("Check if already uploaded session size (%d) plus current file size (%d) exceeds the configured limits.",
                                uploadSize,
                                fileSize));

        // Example: recorded sizes 100 and 50 plus a content length of 30 are checked as 180. The
        // size is stored only after this call returns, so if it throws, the transaction keeps its
        // old size.
        UploadUtils.checkUploadSizeLimit(fileSize + uploadSize);

        setUploadTransactionSize(sid, tid, fileSize, log);

    }

    private static void setUploadTransactionSize (
        final String sid,
        final String tid,
        final long fileSize,
        final Log log)
    {
        final Map<String, TransactionData> transactions = dataMap.get(sid);
        if (transactions != null) {
            final TransactionData data = transactions.get(tid);
            if (data != null) {
                log.debug(String.format("Associating file size (%d) to transaction (%s), session (%s)",
                                        fileSize,
                                        tid,
                                        sid));
                // Overwrites rather than adds, so a transaction holds the size of its latest
                // request.
                data.setSize(fileSize);
            } else {
                log.error(String.format("Transaction id (%s) not found for session (%s). Unable to associate file size to transaction.",
                                        tid,
                                        sid));
            }

        } else {
            log.error(String.format("Session id (%s) not found. Unable to associate file size to transaction.",
                                    sid));
        }
    }

    private static Long getUploadSessionSize (final String sid,
                                              final Log log)
    {

        // An unknown session yields 0 after logging, so the limit check sees only the current
        // file.
        long uploadSessionSize = 0;
        final Map<String, TransactionData> transactions = dataMap.get(sid);
        if (transactions != null) {
            for (final TransactionData data : transactions.values()) {
                if (data != null) {
                    uploadSessionSize += data.getSize();
                } else {
                    log.error(String.format("Transaction not found for session (%s). Unable to retrieve upload session size. ",
                                            sid));
                }

            }
        } else {
            log.error(String.format("Session id (%s) not found. Unable to retrieve upload session size.",
                                    sid));
        }
        return uploadSessionSize;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals (final Object obj)
    {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (obj.getClass() != getClass()) { return false; }

        final TransactionData other = (TransactionData) obj;
        // Identity is the sid and tid pair only; name, hash, size and the other fields play no
        // part.
        return this.sid.equals(other.sid) && this.tid.equals(other.tid);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode ()
    {
        // Built from the same two fields as equals, so equal objects share a hash.
        return this.sid.hashCode() ^ this.tid.hashCode();
    }
}
