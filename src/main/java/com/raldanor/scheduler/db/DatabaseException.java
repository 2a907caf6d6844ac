package com.raldanor.scheduler.db;

public class DatabaseException extends Exception
{
	public DatabaseException()
	{
	}

	public DatabaseException(final String arg0)
	{
		super(arg0);
	}

	public DatabaseException(final String message, final Throwable e)
	{
		super(message, e);
	}
}
