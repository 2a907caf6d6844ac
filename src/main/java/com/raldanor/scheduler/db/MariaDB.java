package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration;

class MariaDB extends MySqlDatabase
{
	MariaDB(final ServiceSchedulerConfiguration.DatabaseSystem dbSystem,
	        final String connectionUrl,
	        final String adminName,
	        final String adminPassword) throws DatabaseException
	{
		super(dbSystem, connectionUrl, adminName, adminPassword);
	}



	/**
	 * MariaDB has the same schema SQL statements as MySQL. So we reuse it here.
	 */
    @Override
    String getName()
    {
	// This uses tables_mysql.sql. MariaDB also inherits the MySQL create URL.
	return "mysql";
    }
}
