/*
 * Checked exception for service scheduling failures, created only within this package since its
 * constructors are package-private.
 */
package com.raldanor.scheduler;

public class ServiceScheduleException extends Exception {
    
    ServiceScheduleException() {
        super();
    }
    
    ServiceScheduleException(String message) {
        super(message);
    }
    
    ServiceScheduleException(String message, Throwable cause) {
        super(message, cause);
    }
    
    ServiceScheduleException(Throwable cause) {
        super(cause);
    }
}
