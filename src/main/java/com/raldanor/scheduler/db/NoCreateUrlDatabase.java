package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration;

/**
 * This is the base for systems with no create-on-connect URL. The database must already exist, and
 * only its tables can be created.
 */
abstract class NoCreateUrlDatabase extends Database
{
	/**
	 * Constructor for {@linkplain NoCreateUrlDatabase}
	 *
	 * @param dbSystem
	 *            the Database system (the {@linkplain ServiceSchedulerConfiguration.DatabaseSystem}).
	 * @param databaseUrl
	 *            the Database url.
	 * @param adminName
	 *            database admin name.
	 * @param adminPassword
	 *            database admin password.
	 * @throws DatabaseException
	 *             if the DB driver cannot be loaded.
	 */
	NoCreateUrlDatabase(final ServiceSchedulerConfiguration.DatabaseSystem dbSystem, 
					final String databaseUrl,
					final String adminName,
					final String adminPassword) throws DatabaseException
	{
		super(dbSystem, databaseUrl, adminName, adminPassword);
	}

	// ----------------------------------------------------------------------------

	@Override
	String getCreateDatabaseUrl()
	{
		// This is reached only when the first connection in create() fails. The unchecked
		// exception then propagates out of create().
		throw new UnsupportedOperationException(getClass().getName() + " requires at least the empty Database to be previously created");
	}
}
