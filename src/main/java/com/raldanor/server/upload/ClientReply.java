/*
 * Writes upload replies to one HTTP response: subclasses decide the error format and the default
 * content type, and get is the factory that returns a FineUploaderClientReply for the response.
 */
package com.raldanor.server.upload;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

abstract class ClientReply
{
    private final HttpServletResponse resp;

    ClientReply (final HttpServletResponse resp)
    {
        this.resp = resp;
    }

    public void success ()
        throws IOException
    {
        // The base success sends a 200 with no body text as text/plain; the FineUploader subclass
        // overrides this with a JSON body.
        message(HttpServletResponse.SC_OK, null, "text/plain");
    }

    void success (final String message)
        throws IOException
    {
        message(HttpServletResponse.SC_OK, message);
    }

    void message (final int statusCode,
                  final String message)
        throws IOException
    {
        // Uses the subclass's default content type.
        message(statusCode, message, getDefaultContentType());
    }

    void message (final int statusCode,
                  final String message,
                  final String contentType)
        throws IOException
    {
        // Every overload ends here, so each reply goes through UploadUtils.writeResponse.
        UploadUtils.writeResponse(this.resp, statusCode, contentType, message);
    }

    public static ClientReply get (
        final ClientType client,
        final HttpServletResponse resp)
    {
        return new FineUploaderClientReply(resp);
    }

    public abstract void error (
        int statusCode,
        final String title,
        final String message)
        throws IOException;

    abstract String getDefaultContentType ();

}
