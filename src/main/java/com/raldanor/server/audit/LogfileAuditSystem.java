/*
 * Audit backend that turns each AuditRecord into one info-level log line, starting with the event
 * label and description.
 */
package com.raldanor.server.audit;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import lombok.NonNull;

public class LogfileAuditSystem implements AuditSystem {
   @Override
   public void record(@NonNull AuditRecord record) {
      StringBuilder logLine = new StringBuilder(String.format("[%s] %s", record.event().label(),
            record.event().description()));

      // Optional fields are appended only when non-void, in the fixed order error, user,
      // authority, serviceUri. For example, a record with only a username gives "[label]
      // description, user: u1".
      if (!Utils.isVoid(record.error())) {
         logLine.append(String.format(", error: %s", record.error()));
      }
      if (!Utils.isVoid(record.username())) {
         logLine.append(String.format(", user: %s", record.username()));
      }
      if (!Utils.isVoid(record.authority())) {
         logLine.append(String.format(", authority: %s", record.authority()));
      }
      if (!Utils.isVoid(record.serviceUri())) {
         logLine.append(String.format(", serviceUri: %s", record.serviceUri()));
      }

      this.getLog().info(logLine.toString());
   }

   /**
    * Logger is fetched per call, keyed on the runtime class.
    */
   private Log getLog() {
      return LogFactory.getLog(this.getClass());
   }
}
