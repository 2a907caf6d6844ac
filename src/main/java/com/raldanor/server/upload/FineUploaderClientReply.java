/*
 * Formats upload replies as the JSON bodies the FineUploader client reads, sent as text/plain.
 */
package com.raldanor.server.upload;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

class FineUploaderClientReply extends ClientReply
{
    FineUploaderClientReply (final HttpServletResponse resp)
    {
        super(resp);
    }

    @Override
    public void error (
        final int statusCode,
        final String title,
        final String message)
        throws IOException
    {
        // Backslashes are doubled before quotes are escaped; otherwise the backslashes added for
        // quotes would be doubled too. For example, title a"b and message c\d become a\"b: c\\d.
        final String msg = (title + ": " + message).replace("\\", "\\\\").replace("\"", "\\\"");
        super.message(statusCode,
                      "{\"success\": false, \"error\": \"" + msg
                          + "\", \"preventRetry\": true}");

    }

    @Override
    public void success ()
        throws IOException
    {
        super.success("{\"success\": true}");
    }

    @Override
    String getDefaultContentType ()
    {
        return "text/plain";
    }
}
