/*
 * Wraps the SLF4J MDC behind one shared instance. The values live in the MDC, which SLF4J keeps
 * per thread. add, get, remove and clear therefore act on the calling thread's entries only.
 */
package com.raldanor.common.utils.log;

import org.slf4j.MDC;

public final class LoggingContext {
   public static final String TID = "TID";
   public static final String LOG_CALLER_CLASS = "log.caller.class";
   public static final String LOG_CALLER_METHOD = "log.caller.method";
   private static final LoggingContext INSTANCE = new LoggingContext();

   private LoggingContext() {
   }

   public static LoggingContext getCurrentLoggingContext() {
      return INSTANCE;
   }

   public static void clearCurrentLoggingContext() {
      MDC.clear();
   }

   public void add(final String key, final Object value) {
      // Values are stored as their String.valueOf text. A null value is passed to the MDC as null.
      final String mdcValue = value == null ? null : String.valueOf(value);
      MDC.put(key, mdcValue);
   }

   public String get(final String key) {
      return MDC.get(key);
   }

   public void remove(final String key) {
      MDC.remove(key);
   }

   public void clear() {
      MDC.clear();
   }
}
