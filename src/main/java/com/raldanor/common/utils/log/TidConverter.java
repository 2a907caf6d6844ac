/*
 * A Logback pattern converter that prints the MDC value under "tid". It falls back to the event's
 * thread name when that value is missing or empty.
 */
package com.raldanor.common.utils.log;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.Map;

public class TidConverter extends ClassicConverter {
   @Override
   public String convert(final ILoggingEvent event) {
      final Map<String, String> mdc = event.getMDCPropertyMap();
      final String tid = mdc.get("tid");
      return tid != null && !tid.isEmpty() ? tid : event.getThreadName();
   }
}
