package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CustomDatabase extends NoCreateUrlDatabase
{
	// ----------------------------------------------------------------------------

	/**
	 * The Database name
	 */
	private final String name;

	// ----------------------------------------------------------------------------

	/**
	 * Constructor for {@linkplain CustomDatabase}
	 *
	 * @param dbSystem
	 *            the Database system (the {@linkplain ServiceSchedulerConfiguration.DatabaseSystem})
	 * @param databaseUrl
	 *            the Database url
	 * @param adminName
	 *            database admin name
	 * @param adminPassword
	 *            database admin password
	 * @throws DatabaseException
	 *             in case of an invalid database url or if the DB driver cannot be loaded.
	 */
	CustomDatabase(final ServiceSchedulerConfiguration.DatabaseSystem dbSystem,
	        final String databaseUrl,
	        final String adminName,
	        final String adminPassword) throws DatabaseException
	{
		// The superclass loads the driver before the URL is parsed, so an unloadable driver is
		// reported even when the URL is also invalid.
		super(dbSystem, databaseUrl, adminName, adminPassword);

		this.name = getNameFromUrl(databaseUrl);
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Retrieves a the Database name from the Database Url
	 *
	 * <pre>
	 * jdbc:{driver-name}:...
	 * </pre>
	 *
	 * @param databaseUrl
	 *            the url of the database
	 * @return the database name
	 * @throws DatabaseException
	 *             in case of an invalid database url
	 */
	private String getNameFromUrl(final String databaseUrl) throws DatabaseException
	{
		// A second colon is required after the driver segment. "jdbc:h2" alone does not match and
		// is rejected.
		String regex = "jdbc:([^:]+):.*";

		Matcher matcher = Pattern.compile(regex).matcher(databaseUrl);
		if (!matcher.matches())
		{
			throw new DatabaseException("Invalid Database URL (" + databaseUrl + ")");
		}
		return matcher.group(1);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	String getName()
	{
		// This overrides the system-based name, so a custom system picks its schema file from the
		// URL.
		return this.name;
	}
}
