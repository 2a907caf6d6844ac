package com.raldanor.server;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class SynthesizedHttpServletResponse implements HttpServletResponse {
   /**
    * Shared text logged at error level just before each unsupported method throws, so every such
    * log line reads the same.
    */
   private static final String UNSUPPORTED_MESSAGE = "xxxxxxxxxxxxxxxxxxx Called!!!";
   /**
    * Last value passed to setContentType, returned unchanged by getContentType; null until it is
    * set.
    */
   private String contentType;
   /**
    * Last value passed to setCharacterEncoding, with no check or default; getCharacterEncoding
    * returns null until it is set.
    */
   private String characterEncoding;

   /**
    * Looks the logger up again on every call, keyed on the runtime class, so a subclass logs under
    * its own class name.
    */
   private Log getLog() {
      return LogFactory.getLog(this.getClass());
   }

   public void addCookie(Cookie cookie) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      // Logging first and then throwing leaves a trace in the log even when the caller catches the
      // exception.
      throw new UnsupportedOperationException();
   }

   public void addDateHeader(String name, long date) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void addHeader(String name, String value) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void addIntHeader(String name, int value) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public boolean containsHeader(String name) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public String encodeRedirectURL(String url) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public String encodeRedirectUrl(String url) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public String encodeURL(String url) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public String encodeUrl(String url) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void sendError(int sc) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void sendError(int sc, String msg) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void sendRedirect(String location) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void setDateHeader(String name, long date) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void setHeader(String name, String value) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void setIntHeader(String name, int value) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   /**
    * The status is ignored, and no field keeps it, so getStatus cannot report it. Callers may set
    * a status without failing.
    */
   public void setStatus(int sc) {
   }

   /**
    * Unlike the one-argument form above, this variant rejects the call.
    */
   public void setStatus(int sc, String sm) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void flushBuffer() {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public int getBufferSize() {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public String getCharacterEncoding() {
      return this.characterEncoding;
   }

   public String getContentType() {
      return this.contentType;
   }

   public Locale getLocale() {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public ServletOutputStream getOutputStream() throws IOException {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public PrintWriter getWriter() {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public boolean isCommitted() {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void reset() {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void resetBuffer() {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void setBufferSize(int size) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void setCharacterEncoding(String charset) {
      this.characterEncoding = charset;
   }

   /**
    * Content length is not accepted either, in either the int or the long form below.
    */
   public void setContentLength(int len) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void setContentLengthLong(long len) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   public void setContentType(String type) {
      this.contentType = type;
   }

   public void setLocale(Locale loc) {
      this.getLog().error(UNSUPPORTED_MESSAGE);
      throw new UnsupportedOperationException();
   }

   /**
    * These readers throw without logging, so their use leaves no trace in the log.
    */
   public int getStatus() {
      throw new UnsupportedOperationException();
   }

   public String getHeader(String name) {
      throw new UnsupportedOperationException();
   }

   public Collection<String> getHeaders(String name) {
      throw new UnsupportedOperationException();
   }

   public Collection<String> getHeaderNames() {
      throw new UnsupportedOperationException();
   }
}
