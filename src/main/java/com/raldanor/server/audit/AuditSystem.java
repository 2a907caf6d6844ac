package com.raldanor.server.audit;

/**
 * The core interface to implement in order to setup an audit system. Records the audit events sent to it.
 */
public interface AuditSystem {
  /**
   * Called once for every audit event that is recorded.
   */
  void record(AuditRecord auditRecord);
}
