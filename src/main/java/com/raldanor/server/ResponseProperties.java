package com.raldanor.server;

/**
 * Properties of the current service response that services and scriptlets may set: the content name
 * is the file name given to the browser (Content-Disposition) for REST output.
 */
public class ResponseProperties {

  /**
   * Null until set. ConfiguredServlet binds a fresh instance for each request, so a value never
   * carries over to the next request.
   */
  private String contentName;

  public String getContentName() {
    return contentName;
  }

  public void setContentName(String contentName) {
    this.contentName = contentName;
  }
}
