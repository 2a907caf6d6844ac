package com.raldanor.server.audit;

import com.raldanor.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link AuditSystem} specific for RaldaNor. <br>
 * Currently only the LOGFILE appender is implemented, enabled according to a configuration property.
 */
public class EFPortalAuditSystem implements AuditSystem {
   private static final String EF_AUDIT_LOGFILE_ENABLED_PARAM = "ef.audit.logfile.enabled";

   private final List<AuditSystem> backends = new ArrayList<>();

   /**
    * The constructor reads the configuration needed to select the proper appenders.<br>
    * Currently only the LOGFILE appender is considered.
    */
   public EFPortalAuditSystem() {
      // Read once, at construction. An absent property or any value other than "false" (trimmed,
      // any case) enables the log file, so "no" still enables it.
      if (isTrue(Utils.getProperty(EF_AUDIT_LOGFILE_ENABLED_PARAM))) {
         backends.add(new LogfileAuditSystem());
      }
   }

   @Override
   public void record(AuditRecord record) {
      // With no backends, records are dropped. An exception from one backend stops the backends
      // after it.
      backends.forEach(backend -> backend.record(record));
   }

   // a missing value counts as enabled
   private boolean isTrue(String value) {
      return value == null || !"false".equalsIgnoreCase(value.trim());
   }

   /**
    * Returns the live list, not a copy.
    */
   List<AuditSystem> getBackends() {
      return this.backends;
   }
}
