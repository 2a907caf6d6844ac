/*
 * Supplies one shared Database for the scheduler. The first call to getDatabase reads the data
 * source URL and admin credentials from ServiceSchedulerConfiguration. It then picks the Database
 * subclass that matches the configured database system, and every later call returns that same
 * cached instance.
 */
package com.raldanor.scheduler.db;

import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.scheduler.ServiceSchedulerConfiguration;

public class DatabaseFactory
{
	/** Singleton variable */
	private static Database database;

	// ----------------------------------------------------------------------------

	private DatabaseFactory()
	{
		// Hide default constructor
	}

	/**
	 * The method is synchronized so that concurrent first calls build only one instance. Once
	 * built, the instance is never replaced, even if the configuration changes later.
	 */
	public static synchronized Database getDatabase() throws DatabaseException,
	        MissingConfigurationException
	{
		// If create throws, the field stays null, so the next call reads the configuration and
		// tries again.
		if (database == null)
		{
			database = create(ServiceSchedulerConfiguration.getDataSourceURL(),
			        ServiceSchedulerConfiguration.getDataSourceAdminName(),
			        ServiceSchedulerConfiguration.getDataSourceAdminPassword());
		}
		return database;
	}

	// ----------------------------------------------------------------------------
	/**
	 * Create the Database
	 *
	 * @param databaseUrl
	 *            the Database url
	 * @param username
	 *            database username
	 * @param password
	 *            database password
	 * @return the created {@linkplain Database}
	 * @throws DatabaseException
	 * @throws MissingConfigurationException
	 */
	private static Database create(String databaseUrl, String username, String password)
	        throws DatabaseException, MissingConfigurationException
	{
		ServiceSchedulerConfiguration.DatabaseSystem dbSystem = ServiceSchedulerConfiguration.getDatabaseSystem();
		Database targetDb;
		// The subclass comes from the configured database system, not from the URL. For example,
		// MARIADB yields a MariaDB object, which extends MySqlDatabase and so shares its create
		// URL.
		switch (dbSystem)
		{
			case DERBY:
				targetDb = new DerbyDatabase(dbSystem, databaseUrl, username, password);
				break;
			case MYSQL:
				targetDb = new MySqlDatabase(dbSystem, databaseUrl, username, password);
				break;
			case MARIADB:
				targetDb = new MariaDB(dbSystem, databaseUrl, username, password);
				break;
			case ORACLE:
				targetDb = new OracleDatabase(dbSystem, databaseUrl, username, password);
				break;
			case CUSTOM:
				targetDb = new CustomDatabase(dbSystem, databaseUrl, username, password);
				break;
			// Reached for any database system value that has no case above.
			default:
				throw new DatabaseException("Cannot create a connection to the DB using url ("
				        + databaseUrl + ")");
		}
		return targetDb;
	}
}
