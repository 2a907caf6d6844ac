/*
 * Stands in for an HTTP GET on the portal's root context, so that service code reading the
 * request, its parameters, attributes and session can run with no client. Parameters and
 * attributes are kept in maps on this object, and the SDF given at construction is returned as the
 * translated path. Connection, address and locale getters return fixed local values. Methods that
 * would need a real client or container log an error and throw UnsupportedOperationException. The
 * session is either the one passed in or a SynthesizedHttpSession holding the user under "user",
 * and the same session is returned whether or not creation is asked for.
 */
package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.ServerUtils;

import java.io.BufferedReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * Request made by the portal itself to run a service outside any HTTP request (scheduled services, the
 * logout on session expiry, services run as another user): it holds parameters and attributes, its
 * translated path is the SDF, and its session is either a real one or a synthesized one holding the user.
 */
public class SynthesizedHttpServletRequest implements HttpServletRequest {
   private static final String UNSUPPORTED_MESSAGE = "Unsupported method of a synthesized request called";
   private final HttpSession session;
   private final String sdf;
   /**
    * Insertion order is kept so that getParameterNames lists parameters in the order they were
    * set.
    */
   private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
   private final Map<String, Object> attributes = new HashMap<String, Object>();
   private String characterEncoding = Utils.DEFAULT_ENCODING;

   public SynthesizedHttpServletRequest(HttpSession session, String sdf) {
      this.session = session;
      this.sdf = sdf;
   }

   /**
    * The user is stored under the "user" session attribute, where session-based code looks for the
    * current user.
    */
   public SynthesizedHttpServletRequest(User user, String sdf) {
      this(new SynthesizedHttpSession(), sdf);
      this.session.setAttribute("user", user);
   }

   private Log getLog() {
      return LogFactory.getLog(this.getClass());
   }

   /**
    * The exception is returned rather than thrown, so each unsupported method can write "throw
    * unsupported()" and still satisfy the compiler's return rules.
    */
   private UnsupportedOperationException unsupported() {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      return new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
   }

   /**
    * Replaces any earlier values under that name with a single-element array.
    */
   public void setParameter(String name, String value) {
      this.parameters.put(name, new String[] {value});
   }

   /**
    * Names already present are overwritten. The arrays are stored as given, not copied.
    */
   public void setParameters(Map<String, String[]> parameters) {
      this.parameters.putAll(parameters);
   }

   /**
    * Returns the first value, or null when the name is absent or its array is empty.
    */
   public String getParameter(String name) {
      String[] values = this.parameters.get(name);
      return (values == null || values.length == 0) ? null : values[0];
   }

   public Enumeration<String> getParameterNames() {
      return Collections.enumeration(this.parameters.keySet());
   }

   public String[] getParameterValues(String name) {
      return this.parameters.get(name);
   }

   /**
    * The view is read-only, but it reflects later setParameter calls.
    */
   public Map<String, String[]> getParameterMap() {
      return Collections.unmodifiableMap(this.parameters);
   }

   public Object getAttribute(String name) {
      return this.attributes.get(name);
   }

   public Enumeration<String> getAttributeNames() {
      return Collections.enumeration(this.attributes.keySet());
   }

   /**
    * A null value removes the attribute, as the servlet contract requires, so the map never holds
    * null values.
    */
   public void setAttribute(String name, Object value) {
      if (value == null) {
         this.attributes.remove(name);
      } else {
         this.attributes.put(name, value);
      }
   }

   public void removeAttribute(String name) {
      this.attributes.remove(name);
   }

   /**
    * The create flag is ignored because this request always has exactly one session.
    */
   public HttpSession getSession(boolean create) {
      return this.session;
   }

   public HttpSession getSession() {
      return this.session;
   }

   public String getPathTranslated() {
      return this.sdf;
   }

   public String getCharacterEncoding() {
      return this.characterEncoding;
   }

   public void setCharacterEncoding(String env) {
      this.characterEncoding = env;
   }

   /**
    * -1 means an unknown length. There is no body to read.
    */
   public int getContentLength() {
      return -1;
   }

   public long getContentLengthLong() {
      return -1;
   }

   public String getContentType() {
      return null;
   }

   public String getProtocol() {
      return "HTTP/1.1";
   }

   public String getScheme() {
      return "http";
   }

   /**
    * Server, client and local endpoints all report the loopback host on port 80, because no
    * connection exists.
    */
   public String getServerName() {
      return "localhost";
   }

   public int getServerPort() {
      return 80;
   }

   public String getRemoteAddr() {
      return "127.0.0.1";
   }

   public String getRemoteHost() {
      return "localhost";
   }

   public int getRemotePort() {
      return 0;
   }

   public String getLocalName() {
      return "localhost";
   }

   public String getLocalAddr() {
      return "127.0.0.1";
   }

   public int getLocalPort() {
      return 80;
   }

   public Locale getLocale() {
      return Locale.getDefault();
   }

   public Enumeration<Locale> getLocales() {
      return Collections.enumeration(Collections.singleton(Locale.getDefault()));
   }

   public boolean isSecure() {
      return false;
   }

   public String getRealPath(String path) {
      // Returns null when ServerUtils has no servlet context, instead of throwing.
      return this.getServletContext() == null ? null : this.getServletContext().getRealPath(path);
   }

   public ServletContext getServletContext() {
      return ServerUtils.getContext();
   }

   public DispatcherType getDispatcherType() {
      return DispatcherType.REQUEST;
   }

   public boolean isAsyncStarted() {
      return false;
   }

   public boolean isAsyncSupported() {
      return false;
   }

   public String getAuthType() {
      return null;
   }

   public Cookie[] getCookies() {
      return null;
   }

   public long getDateHeader(String name) {
      return -1;
   }

   public String getHeader(String name) {
      return null;
   }

   public Enumeration<String> getHeaders(String name) {
      return Collections.emptyEnumeration();
   }

   public Enumeration<String> getHeaderNames() {
      return Collections.emptyEnumeration();
   }

   public int getIntHeader(String name) {
      return -1;
   }

   public String getMethod() {
      return "GET";
   }

   public String getPathInfo() {
      return null;
   }

   /**
    * With a root context named portal, this returns "/portal".
    */
   public String getContextPath() {
      return "/" + Utils.getRootContext();
   }

   public String getQueryString() {
      return null;
   }

   public String getRemoteUser() {
      return null;
   }

   public boolean isUserInRole(String role) {
      return false;
   }

   public Principal getUserPrincipal() {
      return null;
   }

   /**
    * The id reported as requested is the session's own id, so it always matches the session.
    */
   public String getRequestedSessionId() {
      return this.session.getId();
   }

   /**
    * The request URI is just the context path, so a service cannot tell a synthesized call apart
    * by its path.
    */
   public String getRequestURI() {
      return this.getContextPath();
   }

   public StringBuffer getRequestURL() {
      return new StringBuffer(this.getScheme()).append("://").append(this.getServerName()).append(this.getRequestURI());
   }

   public String getServletPath() {
      return "";
   }

   public boolean isRequestedSessionIdValid() {
      return true;
   }

   public boolean isRequestedSessionIdFromCookie() {
      return false;
   }

   public boolean isRequestedSessionIdFromURL() {
      return false;
   }

   public boolean isRequestedSessionIdFromUrl() {
      return false;
   }

   /**
    * The methods from here on have no meaningful synthesized behaviour and throw after logging.
    */
   public ServletInputStream getInputStream() {
      throw this.unsupported();
   }

   public BufferedReader getReader() {
      throw this.unsupported();
   }

   public RequestDispatcher getRequestDispatcher(String path) {
      throw this.unsupported();
   }

   public AsyncContext startAsync() {
      throw this.unsupported();
   }

   public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
      throw this.unsupported();
   }

   public AsyncContext getAsyncContext() {
      throw this.unsupported();
   }

   public String changeSessionId() {
      throw this.unsupported();
   }

   public boolean authenticate(HttpServletResponse response) {
      throw this.unsupported();
   }

   public void login(String username, String password) {
      throw this.unsupported();
   }

   public void logout() {
      throw this.unsupported();
   }

   public Collection<Part> getParts() {
      throw this.unsupported();
   }

   public Part getPart(String name) {
      throw this.unsupported();
   }

   public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
      throw this.unsupported();
   }

   /**
    * Session of a synthesized request: it only holds attributes.
    */
   @SuppressWarnings("deprecation")
   public static class SynthesizedHttpSession implements HttpSession {
      /**
       * A concurrent map lets session attributes be read and written from several threads. Because
       * it rejects null keys and values, setAttribute turns a null value into a removal.
       */
      private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
      /**
       * A random UUID gives each synthesized session a distinct id.
       */
      private final String id = UUID.randomUUID().toString();
      private final long creationTime = System.currentTimeMillis();
      /**
       * -1 means the session never times out under the servlet contract.
       */
      private int maxInactiveInterval = -1;

      public long getCreationTime() {
         return this.creationTime;
      }

      public String getId() {
         return this.id;
      }

      /**
       * The session is never marked as accessed, so it reports its creation time.
       */
      public long getLastAccessedTime() {
         return this.creationTime;
      }

      public ServletContext getServletContext() {
         return ServerUtils.getContext();
      }

      public void setMaxInactiveInterval(int interval) {
         this.maxInactiveInterval = interval;
      }

      public int getMaxInactiveInterval() {
         return this.maxInactiveInterval;
      }

      public HttpSessionContext getSessionContext() {
         return null;
      }

      public Object getAttribute(String name) {
         return this.attributes.get(name);
      }

      public Object getValue(String name) {
         return this.getAttribute(name);
      }

      public Enumeration<String> getAttributeNames() {
         return Collections.enumeration(this.attributes.keySet());
      }

      public String[] getValueNames() {
         return this.attributes.keySet().toArray(new String[0]);
      }

      public void setAttribute(String name, Object value) {
         if (value == null) {
            this.attributes.remove(name);
         } else {
            this.attributes.put(name, value);
         }
      }

      public void putValue(String name, Object value) {
         this.setAttribute(name, value);
      }

      public void removeAttribute(String name) {
         this.attributes.remove(name);
      }

      public void removeValue(String name) {
         this.removeAttribute(name);
      }

      /**
       * Only the attributes are cleared. The session object stays usable and keeps the same id.
       */
      public void invalidate() {
         this.attributes.clear();
      }

      public boolean isNew() {
         // Always reported as new, since no client has ever joined this session.
         return true;
      }
   }
}
