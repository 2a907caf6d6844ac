package com.raldanor.server;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response that knows when an error or a redirect has been sent: from then on it reports itself as
 * committed, on every container, so that nothing else is sent on it.
 */
public class StatusAwareHttpServletResponse extends HttpServletResponseWrapper {

  /**
   * Set only after the wrapped call returns, so a send that throws leaves it false.
   */
  private boolean sent;

  public StatusAwareHttpServletResponse(HttpServletResponse response) {
    super(response);
  }

  @Override
  public void sendError(int sc, String msg) throws IOException {
    super.sendError(sc, msg);
    sent = true;
  }

  @Override
  public void sendError(int sc) throws IOException {
    super.sendError(sc);
    sent = true;
  }

  @Override
  public void sendRedirect(String location) throws IOException {
    super.sendRedirect(location);
    sent = true;
  }

  @Override
  public boolean isCommitted() {
    // Lets ConfiguredServlet.error skip a second sendError even while the container has not yet
    // committed the response.
    return sent || super.isCommitted();
  }
}
