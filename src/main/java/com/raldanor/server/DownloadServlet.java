package com.raldanor.server;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.download.DownloadManager;
import com.raldanor.server.download.LocalDownloadManager;
import com.raldanor.server.download.RemoteDownloadManager;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands each download to a DownloadManager picked from configuration, from a request parameter, or
 * from the manager that was active before the last configuration change.
 */
public class DownloadServlet extends ConfiguredServlet {

  private static final long   serialVersionUID           = 5643282657138846072L;

  public static final String  DEFAULT_DOWNLOAD_SERVLET_PATH    = "/download";
  /**
   * EF configuration string that specifies which DownloadManager implementation will be used
   */
  public static final String  EF_DOWNLOAD_MANAGER        = "ef.download.manager";
  /**
   * String selecting the remote download manager
   */
  public static final String  EF_DOWNLOAD_MANAGER_REMOTE = "remote";
  /**
   * String selecting the local download manager
   */
  protected static final String  EF_DOWNLOAD_MANAGER_LOCAL  = "local";
  /**
   * Default value for EF_DOWNLOAD_MANAGER configuration
   */
  public static final String  DEFAULT_EF_DOWNLOAD_MANAGER     = EF_DOWNLOAD_MANAGER_REMOTE;

  /**
   * Request parameter to force the local or remote download manager
   */
  private static final String FORCED_DOWNLOAD_MANAGER = "_efdm";

  /**
   * Static, so every instance shares it. The first request replaces it with the real servlet path,
   * so getServletPath reports the actual mapping rather than the default.
   */
  private static String       downloadServletPath        = DEFAULT_DOWNLOAD_SERVLET_PATH;

  private DownloadManager currentDM = null;
  private DownloadManager previousDM = null;
  /**
   * Starts as "remote" to match currentDM = remoteDM in init, so the first configuration check
   * only switches when the property names something else.
   */
  private String currentDMString = DEFAULT_EF_DOWNLOAD_MANAGER;
  
  private DownloadManager remoteDM = null;
  private DownloadManager localDM = null; 

  private boolean servletPathChecked = false;

  /**
   * @param config the servlet configuration
   * @throws ServletException if the initialization fails
   * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
   */
  @Override
  public void init( final ServletConfig config) throws ServletException {
    super.init( config);
    
    remoteDM = new RemoteDownloadManager();
    localDM = new LocalDownloadManager();
    currentDM = remoteDM;
    
    getConfiguredDownloadManager();
  }

  private void checkServletPath( final HttpServletRequest request) {
    if ( !servletPathChecked) {
      if ( !downloadServletPath.equals( request.getServletPath())) {
        downloadServletPath = request.getServletPath();
      }

      servletPathChecked = true;
    }
  }

  /**
   * @return the servlet mapping path
   */
  public static String getServletPath() {
    return downloadServletPath;
  }
  
  /**
   * Re-reads the property on every call, so a change to ef.download.manager applies without a
   * restart. The comparison ignores case. An unrecognised value is still stored and still moves
   * currentDM into previousDM, but currentDM itself stays the same.
   */
  private DownloadManager getConfiguredDownloadManager() {
    
    // Check if in the meantime the configuration has been changed
    String dmString = Utils.getProperty(EF_DOWNLOAD_MANAGER, DEFAULT_EF_DOWNLOAD_MANAGER);
    synchronized(this) {
      if (! dmString.equalsIgnoreCase(currentDMString) ) {
        currentDMString = dmString;
        // Keeps the old manager so request sequences begun under it can finish there (see
        // doDownload).
        previousDM = currentDM;

        if (currentDMString.equalsIgnoreCase(EF_DOWNLOAD_MANAGER_LOCAL)) {
          getLog().info("Use LocalDownloadManager class for download");
          currentDM = localDM;

        } else if (currentDMString.equalsIgnoreCase(EF_DOWNLOAD_MANAGER_REMOTE)) {
          getLog().info("Use RemoteDownloadManager class for download");
          currentDM = remoteDM;
        } 
      }
    }

    return currentDM;
  }

  @Override
  protected void doService( final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    this.checkServletPath( request);

    // Any Throwable, including Errors, is turned into an error response. When isLoggable rejects
    // it, nothing is logged and no error is written.
    try {
      if ( this.checkRequest( request, response)) {
        this.doDownload( request, response);
      }
    } catch ( Throwable throwable) {
      if ( isLoggable( throwable)) {
        getLog().error( "downloading file", throwable);
        error( request, response, "Downloading file", throwable);
      }
    }
  }

  private void doDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The previous manager wins over the one chosen here, even over one forced by the request
    // parameter, whenever it recognises the request sequence.
    DownloadManager actualDM = getDownloadManager(request);

    // if the previous download manager recognizes this request sequence,
    // keep using it
    if (previousDM != null && previousDM.recognizeRequestSequence(request)) {
      actualDM = previousDM;
    }

    actualDM.executeDownload(request, response);
  }

  
  private DownloadManager getDownloadManager( final HttpServletRequest request) {
    DownloadManager actualDM = getConfiguredDownloadManager();

    // Check if the download manager has been specified in a request parameter
    String forcedDownloadManagerString = request.getParameter(FORCED_DOWNLOAD_MANAGER);
    // The constant is the receiver, so a missing parameter (null) simply leaves the configured
    // manager in place.
    if( EF_DOWNLOAD_MANAGER_LOCAL.equalsIgnoreCase(forcedDownloadManagerString)) {
      getLog().info("Forcing LocalDownloadManager class for download");
      actualDM = localDM;

    } else if( EF_DOWNLOAD_MANAGER_REMOTE.equalsIgnoreCase(forcedDownloadManagerString)) {
      getLog().info("Forcing RemoteDownloadManager class for download");
      actualDM = remoteDM;
    }

    return actualDM;
  }
  
  /**
   * Checks that the request has a query string, sending a 400 error otherwise.
   *
   * @param req the request
   * @param resp the response
   * @return true if the request is a valid download request
   */
  protected boolean checkRequest( final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
    boolean isOk = true;

    String queryString = req.getQueryString();

    if ( Utils.isVoid( queryString)) {
      isOk = false;

      String error = "This is not a valid EF Portal download request";
      this.error( req, resp, error, null, HttpServletResponse.SC_BAD_REQUEST);
    }

    return isOk;
  }

}
