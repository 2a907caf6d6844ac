package com.raldanor.server.filter;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * to add logging information to the context logger
 * cleaning it after the execution of the filtered request
 */
public class LoggingFilter extends RaldaNorPathBasedFilter {

    /**
     * The counter is shared by all instances and starts at 1, giving each filtered request the
     * next number.
     */
    private static int tid = 1;

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter(
        final ServletRequest request,
        final ServletResponse response,
        final FilterChain chain)
    throws IOException, ServletException {

        // The context is cleared in finally, so entries are removed even when the chain throws.
        try {
            addInformation((HttpServletRequest)request);
            chain.doFilter(request, response);
        } finally {
            // cleans up the context
            LoggingContext.getCurrentLoggingContext().clear();
        }
    }

    /**
     * adds a logging information to the current log context
     * @param request the http request
     */
    private void addInformation(final HttpServletRequest request) {

        User user= ServerUtils.getUserFrom(request);

        // The user entries are added only for a non-void username, under both "EF_USER" and
        // "user".
        if ( !Utils.isVoid(user.getUsername()) ) {
            LoggingContext.getCurrentLoggingContext().add("EF_USER", user.getUsername());
            LoggingContext.getCurrentLoggingContext().add("user", user.getUsername());
        }

        // The same number is added under both "TID" and "tid".
        int tid = getTID();
        LoggingContext.getCurrentLoggingContext().add("TID", tid);
        LoggingContext.getCurrentLoggingContext().add("tid", tid);
    }

    private synchronized int getTID() {
        return tid++;
    }
}
