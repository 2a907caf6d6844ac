/*
 * Checked exception thrown by the notification service for null parameters, service errors, or
 * output lacking ef:output.
 */
package com.ef.notifications.service;

public class NotificationServiceException extends Exception {

	public NotificationServiceException() {
		super();
	}
	
	public NotificationServiceException(final String message) {
		super(message);
	}
	
	public NotificationServiceException(final String message, final Throwable e) {
		super(message, e);
	}

}
