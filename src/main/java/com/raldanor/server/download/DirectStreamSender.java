/*
 * Hands a download's input stream to the remote download manager unchanged, together with the
 * request ID, the offset and a content length worked out from the streaming flag and file length.
 * An IOException is logged and recorded on the sender as an error flag and message instead of
 * being thrown.
 */
package com.raldanor.server.download;

import java.io.IOException;
import java.io.InputStream;

/**
 * This sender doesn't touch the input. It sends it directly.
 */
class DirectStreamSender extends StreamSender
{

    private final RemoteDownloadManager downloadManager;

    DirectStreamSender(DownloadService service, RemoteDownloadManager downloadManager)
    {
        super(service);
        this.downloadManager = downloadManager;
    }

    @Override
    void sendImpl(InputStream is)
    {
        try
        {
            downloadManager.handleAgentRequest(getReqID(), String.valueOf(getOffset()), is, getContentLength());
            if (getLog().isDebugEnabled())
                getLog().debug("Request ID (" + getReqID() + ") - file (" + getFile() + ") sent successfully");
        }
        catch (IOException ioe)
        {
            if (getLog().isErrorEnabled())
                getLog().error("Request ID (" + getReqID() + ") - URL (" + downloadServletURI() + ") - file (" + getFile() + ") - IOException", ioe);
            setError(true);
            setErrorMessage(ioe.getMessage());
        }
    }

    private String getContentLength()
    {
        // Streaming sends "-1"; otherwise a positive length is sent as text, and a zero or
        // negative length yields null.
        if (isStreaming())
        {
            return "-1";
        }
        else if (fileLength() > 0)
        {
            return String.valueOf(fileLength());
        }
        return null;
    }

    @Override
    String type()
    {
        return "direct";
    }
}
