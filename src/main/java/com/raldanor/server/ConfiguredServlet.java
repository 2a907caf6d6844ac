package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the portal's servlets: GET and POST requests reach {@link #doService} with the request bound
 * to the thread's execution context, the portal's objects come from the service locator, and errors
 * are sent to the container's error page (the {@link ErrorHandlerServlet}), with the exception in the
 * request attribute it reads.
 */
public abstract class ConfiguredServlet extends HttpServlet {

  private static final long serialVersionUID = -1651938742212365077L;

  /**
   * Errors raised when the client went away: nothing can be sent back, nor is worth logging
   */
  private final Set<String> ignorableErrors = new HashSet<>();

  @Override
  public void init(ServletConfig config) throws ServletException {
    // The container calls this form. The factory comes from the service locator, and a caller can
    // pass another one through the two-argument form.
    init(config, locate(SourceFactory.class));
  }

  /**
   * Initializes the servlet, reading the mime types through the given source factory.
   */
  public void init(ServletConfig config, SourceFactory sourceFactory) throws ServletException {
    // Must run first so that the servlet config is available to the rest of initialization.
    super.init(config);
    RaldaNorURLConnection.init(sourceFactory);
    ignorableErrors.add("EofException");
    ignorableErrors.add("ClientAbortException");
    // Subclasses add to the two defaults. Names are simple class names, so a class with one of
    // these names matches whatever its package.
    addIgnorableErrors(ignorableErrors);
  }

  /**
   * Adds the simple class names of the errors that must not be logged.
   */
  protected void addIgnorableErrors(final Set<String> errors) {
  }

  /**
   * @return false if the throwable, or one of its causes, is an ignorable error
   */
  protected boolean isLoggable(Throwable throwable) {
    // The whole cause chain is walked, so a ClientAbortException wrapped in a ServletException is
    // still not logged.
    for (Throwable t = throwable; t != null; t = t.getCause()) {
      if (ignorableErrors.contains(t.getClass().getSimpleName())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Binds the request, the response and fresh response properties to the thread's execution context
   * while the request is served, and clears the context after.
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Bound before dispatching so that doService and everything it calls find the request, the
    // response and fresh response properties.
    ContextUtils.getContext().setRequest(request);
    ContextUtils.getContext().setResponse(response);
    ContextUtils.getContext().setResponseProperties(new ResponseProperties());
    try {
      super.service(request, response);
    } finally {
      // Cleared in finally so that a pooled thread never carries one request's context into the
      // next, even when serving throws.
      ContextUtils.clear();
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doService(request, response);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doService(request, response);
  }

  /**
   * Serves a GET or POST request.
   */
  protected abstract void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

  protected <T> T locate(Class<T> key) {
    return Utils.locate(key);
  }

  protected static Log getLog() {
    return LogFactory.getLog(ConfiguredServlet.class);
  }

  protected String getStackTraceAsString(Throwable throwable) {
    return Utils.asString(throwable);
  }

  public static void error(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
    error(request, response, message, null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  }

  public static void error(HttpServletRequest request, HttpServletResponse response, String message, Throwable throwable)
      throws IOException {
    error(request, response, message, throwable, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  }

  public static void error(HttpServletResponse response, String message, Throwable throwable) throws IOException {
    error(null, response, message, throwable, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  }

  public static void error(HttpServletResponse response, String message, Throwable throwable, int code) throws IOException {
    error(null, response, message, throwable, code);
  }

  /**
   * Sends the error to the container's error page, unless the response has already been committed
   * (or an error has already been sent).
   *
   * @param request the request, holding the throwable for the error page; may be null
   * @param response the response
   * @param message the error message
   * @param throwable the cause of the error; may be null
   * @param code the HTTP status code
   */
  public static void error(HttpServletRequest request, HttpServletResponse response, String message, Throwable throwable, int code)
      throws IOException {
    // sendError on a committed response throws IllegalStateException; returning here keeps the
    // original error from being hidden by that one. A StatusAwareHttpServletResponse also reports
    // a sent error or redirect as committed.
    if (response.isCommitted()) {
      getLog().warn("response already committed, cannot send error (" + message + ")");
      return;
    }
    if (request != null && throwable != null) {
      // Stored under javax.servlet.error.exception, which the error page reads. Without a request,
      // the page gets only the code and the message.
      request.setAttribute(RequestDispatcher.ERROR_EXCEPTION, throwable);
    }
    response.sendError(code, message);
  }
}
