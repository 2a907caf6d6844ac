/*
 * Servlet base for upload endpoints. doPost records the request and response in the shared
 * context, identifies the user from the request, and only then hands over to the subclass's post
 * method. Requests with no user, or with a username that Utils.isVoid rejects, get a 403 with an
 * error body and never reach post.
 */
package com.raldanor.server.upload;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings ("serial")
abstract class BaseUpload extends HttpServlet
{
    /** {@inheritDoc} */
    @Override
    protected final void doPost (
        final HttpServletRequest req,
        final HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Set first, so code reached from here on, post included, can find the current request and
        // response through the context.
        ContextUtils.getContext().setRequest(req);
        ContextUtils.getContext().setResponse(resp);
        final User user = ServerUtils.getUserFrom(req);
        if (user == null || Utils.isVoid(user.getUsername())) {
            log().error("No user associated to request");
            UploadUtils.writeResponse(resp, HttpServletResponse.SC_FORBIDDEN,
                                      UploadUtils.createError("Unauthorized Access",
                                                              "You must login to use this service"));
            return;
        }
        // Guarded so the message is only formatted when debug logging is on.
        if (log().isDebugEnabled()) {
            log().debug(
                        String.format(
                                      "Calling (%s) post as user (%s)",
                                      getClass().getSimpleName(),
                                      user.getUsername()));
        }
        post(req, resp);
    }

    /**
     * Invoked after the user has been identified by the parent class.
     * 
     * @param req - The {@link HttpServletRequest}
     * @param resp - The {@link HttpServletResponse}
     * @throws ServletException
     * @throws IOException
     */
    protected abstract void post (
        final HttpServletRequest req,
        final HttpServletResponse resp)
        throws ServletException, IOException;

    protected final Log log ()
    {
        // The logger is keyed on the runtime subclass, so log entries name the concrete servlet.
        return LogFactory.getLog(getClass());
    }
}
