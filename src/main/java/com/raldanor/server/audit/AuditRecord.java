package com.raldanor.server.audit;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An audited event, with the user, authority, service URI and error it concerns; set fluently, e.g.
 * {@code new AuditRecord(Event.LOGIN).username(name).authority(authority)}.
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
public class AuditRecord {

   /**
    * The audited events.
    */
   @Getter
   @Accessors(fluent = true)
   public enum Event {
      LOGIN("LOGIN", "User logged in"),
      LOGIN_FAILED("LOGIN_FAILED", "User login failed"),
      LOGOUT("LOGOUT", "User logged out"),
      LOGOUT_EXPIRED("LOGOUT_EXPIRED", "User logged out on session expiry");

      private final String label;
      private final String description;

      Event(String label, String description) {
         this.label = label;
         this.description = description;
      }
   }

   /**
    * Only the event is fixed at construction. The other fields start null and are set fluently,
    * each setter returning this record.
    */
   private final Event event;
   private String username;
   private String authority;
   private String serviceUri;
   private String error;

   public AuditRecord(Event event) {
      this.event = event;
   }
}
