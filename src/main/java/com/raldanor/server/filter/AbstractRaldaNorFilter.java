/*
 * Gives the project's servlet filters shared lifecycle logging: init and destroy each write a
 * debug message through a logger obtained for the runtime subclass.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public abstract class AbstractRaldaNorFilter implements Filter {

    /**
     * @see {@link Filter#init(FilterConfig)}
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        getLog().debug("started");
    }

    protected Log getLog() {
        // Looked up by getClass(), so messages are attributed to the concrete subclass.
        return LogFactory.getLog(getClass()) ;
    }

    /**
     * @see {@link Filter#destroy()}
     */
    public void destroy() {
        getLog().debug("ended");
    }
}
