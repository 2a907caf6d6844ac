/*
 * Serves files from the web application directory. Each request is mapped to a File by
 * getFileToSend, which doService, getLastModified and sendFile each call on their own. A regular
 * file is streamed with a guessed content type, an optional Cache-Control header and an explicit
 * Content-Length. A directory gets a redirect, either to its trailing-slash URL or to its welcome
 * file, and a missing path gets a 404. Before serving, the shared context's plugin path is filled
 * in from the requested file while it is still void.
 */
package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that serves static files, redirecting directory requests to their welcome file.
 */
public class RaldaNorDefaultServlet extends ConfiguredServlet {

  private static final long   serialVersionUID = -4439566949376611752L;

   /**
   * Property holding the cache max-age (in seconds) for cacheable mime types
   */
  private static final String EF_CACHEABLE_MIME_TYPES_PERIOD = "ef.cacheable.mime.types.period";
  /**
   * Comma-separated list used when the cacheable types property is unset; isCacheable trims each
   * entry, so spaces after commas are harmless.
   */
  private static final String DEFAULT_CACHEABLE_MIME_TYPES = "text/javascript,application/javascript,application/x-javascript,text/css,"
                                                  + "image/vnd.microsoft.icon,image/png,image/jpeg,image/gif";
  private static final String EF_CACHEABLE_MIME_TYPES = "ef.cacheable.mime.types";
                                                  
  /**
   * Default max-age of 365 × 86400 = 31536000 seconds, used when the period property is unset.
   */
  static final String         YEAR = String.valueOf(31536000);

  private File                webappRoot;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Resolved once and read only by getFileToSend, as the base for included requests whose direct
    // lookup fails.
    this.webappRoot = new File(getServletContext().getRealPath("/"));
  }

  /**
   * Repeats the root resolution so that either init entry point leaves webappRoot set.
   */
  @Override
  public void init(ServletConfig config, SourceFactory sourceFactory) throws ServletException {
    super.init(config, sourceFactory);
    this.webappRoot = new File(getServletContext().getRealPath("/"));
  }

  @Override
  protected void doService(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    this.setPluginPathIfNeeded(request);
    this.sendFile(request, response);
  }

  /**
   * Only an existing regular file sets the path; a directory or missing file leaves it void, so a
   * later request can still set it.
   */
  private void setPluginPathIfNeeded(HttpServletRequest request) {
    // set the plugin path on this context from the requested file,
    // only if the current plugin path is void
    if (Utils.isVoid(ContextUtils.getContext().getPluginPath())) {
      File fileToSend = this.getFileToSend(request);
      if (fileToSend.exists() && fileToSend.isFile()) {
        this.getLog().debug("setting plugin path by myself");
        ContextUtils.getContext().setPluginPath(Utils.findPluginRoot(fileToSend.getPath()));
        if (this.getLog().isDebugEnabled()) {
          this.getLog().debug(String.format("set plugin path to '%s'", ContextUtils.getContext().getPluginPath()));
        }
      }
    }
  }

  /**
   * Returning -1 tells HttpServlet the modification time is unknown, so it skips conditional-GET
   * handling and always calls the service path.
   */
  @Override
  protected long getLastModified(HttpServletRequest request) {
    /*
     * if the file does not exist the servlet just outputs a 404,
     * therefore it is ok to return a "-1"
     */
    File fileToSend = this.getFileToSend(request);
    if (fileToSend.exists() && fileToSend.isFile()) {
      return fileToSend.lastModified();
    }
    return -1;
  }

  private void sendFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
    File fileToSend = this.getFileToSend(request);
    // exists() is also true for directories, so the directory check must come before streaming.
    if (fileToSend.exists()) {
      if (fileToSend.isDirectory()) {
        this.handleWelcomeFile(request, response);
      } else {
        this.streamContent(response, fileToSend);
      }
    } else {
      if (this.getLog().isWarnEnabled()) {
        this.getLog().warn(String.format("no resource found for URI '%s'", request.getRequestURI()));
      }
      response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
    }
  }

  private void handleWelcomeFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = this.getPath(request);
    if (this.getLog().isDebugEnabled()) {
      this.getLog().debug(String.format("handling path '%s'", path));
    }

    String redirectPath = null;
    String contextPath = request.getContextPath();

    // A URI ending in "/" is served through its welcome file. Without the slash the client is
    // first redirected to add one, for example "/docs" in context "/app" becomes "/app/docs/", and
    // the next request then takes this branch.
    if (request.getRequestURI().endsWith("/")) {
      String welcomeFile = ServerUtils.welcomeFile(path);
      if (this.getLog().isDebugEnabled()) {
        this.getLog().debug(String.format("welcomeFile '%s'", welcomeFile));
      }
      if (welcomeFile != null) {
        redirectPath = this.fixRedirectPath(welcomeFile, contextPath);
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
        // The return is needed because sendError commits the response, and a later sendRedirect
        // would throw IllegalStateException.
        return;
      }
    } else {
      redirectPath = this.fixRedirectPath(path, contextPath);
      if (!redirectPath.endsWith("/")) {
        redirectPath = redirectPath + "/";
      }
    }

    if (this.getLog().isDebugEnabled()) {
      this.getLog().debug(String.format("redirecting to '%s'", redirectPath));
    }
    response.sendRedirect(redirectPath);
  }

  /**
   * Prefixes the context path unless it is null or "/". For example, "/app" with "/index.html"
   * gives "/app/index.html", while the root context's "" leaves the path unchanged.
   */
  private String fixRedirectPath(String redirectPath, String contextPath) {
    if ((contextPath != null) && !contextPath.equals("/")) {
      redirectPath = contextPath + redirectPath;
    }
    return redirectPath;
  }

  private String getPath(HttpServletRequest request) {
    String result = null;
    // For an included request the include attributes take priority, because getPathInfo and
    // getServletPath describe the outer request.
    if (request.getAttribute("javax.servlet.include.request_uri") != null) {
      // Included
      result = (String) request.getAttribute("javax.servlet.include.path_info");
      if (this.getLog().isDebugEnabled()) {
        this.getLog().debug(String.format("javax.servlet.include.path_info is '%s'", result));
      }
      if (result == null) {
        result = (String) request.getAttribute("javax.servlet.include.servlet_path");
        if (this.getLog().isDebugEnabled()) {
          this.getLog().debug(String.format("javax.servlet.include.servlet_path is '%s'", result));
        }
      }
    } else {
      result = request.getPathInfo();
      if (this.getLog().isDebugEnabled()) {
        this.getLog().debug(String.format("path info is '%s'", result));
      }
      if (result == null) {
        result = request.getServletPath();
        if (this.getLog().isDebugEnabled()) {
          this.getLog().debug(String.format("servlet path is '%s'", result));
        }
      }
    }

    // Falling back to "/" means handleWelcomeFile always has a path to redirect to.
    if (Utils.isVoid(result)) {
      // if there's no path subsequent to request path, assume / (root)
      result = "/";
      this.getLog().debug("no path, redirecting to root '/'");
    }
    return result;
  }

  private void streamContent(HttpServletResponse response, final File fileToSend) throws IOException {
    if (this.getLog().isDebugEnabled()) {
      this.getLog().debug(String.format("sending back file '%s'", fileToSend));
    }
    // When no type is guessed, neither Content-Type nor Cache-Control is set, because cacheability
    // is keyed by the type.
    final String contentType = RaldaNorURLConnection.guessContentTypeFromName(fileToSend.getName());
    if (contentType != null) {
      if (this.getLog().isDebugEnabled()) {
        this.getLog().debug(String.format("'%s' has contentType '%s'", fileToSend, contentType));
      }
      response.setContentType(contentType);
      this.addCacheControlHeader(response, contentType);
    }

    // send an explicit Content-Length rather than chunked encoding
    final int bufferSize = 8192;
    // The buffer size must be set before any body is written, and an explicit Content-Length
    // avoids chunked encoding.
    response.setBufferSize(bufferSize);
    final long fileLength = fileToSend.length();
    response.addHeader("Content-Length", String.valueOf(fileLength));

    this.pumpStreams(response, fileToSend, fileLength);
  }

  private void addCacheControlHeader(HttpServletResponse response, String mimeType) {
    if (this.isCacheable(mimeType)) {
      response.addHeader("Cache-Control", "public, max-age=" + this.getCacheTime());
    }
  }

  /**
   * The property is returned as a raw string and placed straight into the max-age directive.
   */
  private String getCacheTime() {
    return Utils.getProperty(EF_CACHEABLE_MIME_TYPES_PERIOD, YEAR);
  }

  private boolean isCacheable(String mimeType) {
    // The list is read on each call. For example, "text/css, image/png" splits into " image/png",
    // which matches "image/png" only after trim.
    String[] cacheableMimeTypes = Utils.getProperty(EF_CACHEABLE_MIME_TYPES, DEFAULT_CACHEABLE_MIME_TYPES).split(",");
    for (String cacheableMimeType : cacheableMimeTypes) {
      if (mimeType.equals(cacheableMimeType.trim())) {
        return true;
      }
    }
    return false;
  }

  private void pumpStreams(HttpServletResponse response, final File fileToSend, final long fileLength) throws IOException {
    final FileInputStream inputStream = new FileInputStream(fileToSend);
    try {
      final OutputStream outputStream = response.getOutputStream();
      try {
        final long bytesSent = IOUtils.writeStream(inputStream, outputStream);
        // A short copy, for example when the file shrank after length() was read, raises an error
        // after partial output, because the declared Content-Length can no longer be met.
        if (bytesSent < fileLength) {
          throw new IOException(String.format("Only %d bytes of total %d bytes have been written for %s", bytesSent, fileLength,
              fileToSend));
        }
      } finally {
        // The nested finally blocks make sure the input stream is closed even if flushing or
        // closing the output throws.
        outputStream.flush();
        outputStream.close();
      }
    } finally {
      inputStream.close();
    }
  }

  private File getFileToSend(HttpServletRequest request) {
    // The direct mapping comes first; the webappRoot fallback applies only to included requests
    // that carry path_info. Otherwise the missing File is returned, and sendFile answers with 404.
    File fileToSend = new File(ServerUtils.getFileFromRequest(request));
    if (!fileToSend.exists()) {
      if (this.getLog().isDebugEnabled()) {
        this.getLog().debug(String.format("'%s' doesn't exist", fileToSend));
      }

      // included?
      String path = null;
      if (request.getAttribute("javax.servlet.include.request_uri") != null) {
        path = (String) request.getAttribute("javax.servlet.include.path_info");
        if (path != null) {
          if (this.getLog().isDebugEnabled()) {
            this.getLog().debug(String.format("javax.servlet.include.path_info is '%s'", path));
          }
          // For example, include path_info "/css/a.css" resolves to webappRoot/css/a.css.
          fileToSend = new File(this.webappRoot, path);
          // canonicalize the path
          try {
            // Canonicalizing resolves "." and ".." segments and symbolic links, so later exists()
            // and isFile() checks see the real target.
            fileToSend = fileToSend.getCanonicalFile();
          } catch (IOException ioe) {
            if (this.getLog().isWarnEnabled()) {
              this.getLog().warn(String.format("couldn't canonicalize '%s'", fileToSend), ioe);
            }
            // fall back to the absolute path if canonicalization fails
            fileToSend = fileToSend.getAbsoluteFile();
          }
        }
      }
    }
    return fileToSend;
  }
}
