package com.raldanor.server.processor.commands;

/**
 * Thrown when a post-processing command cannot be carried out.
 */
public class CommandExecutionException extends Exception {

	/**
	 * Fixed so that serialized instances stay compatible when the class is rebuilt.
	 */
	private static final long serialVersionUID = -5215546934021834316L;

	public CommandExecutionException(String message) {
		super(message);
	}

	public CommandExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
