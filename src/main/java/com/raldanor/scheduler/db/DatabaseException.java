/*
 * Checked exception raised by this package when a driver cannot be loaded or a database URL is
 * invalid.
 */
package com.raldanor.scheduler.db;

public class DatabaseException extends Exception
{
	public DatabaseException()
	{
	}

	public DatabaseException(final String message)
	{
		super(message);
	}

	public DatabaseException(final String message, final Throwable e)
	{
		super(message, e);
	}
}
