/*
 * MySQL support, which lets Database.create make a missing database through an extra URL
 * parameter.
 */
package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration;

class MySqlDatabase extends Database
{
	MySqlDatabase(final ServiceSchedulerConfiguration.DatabaseSystem dbSystem,
	        final String connectionUrl,
	        final String adminName,
	        final String adminPassword) throws DatabaseException
	{
		super(dbSystem, connectionUrl, adminName, adminPassword);
	}

	@Override
	String getCreateDatabaseUrl()
	{
		String connectionUrl = super.getConnectionUrl();
		String separator = connectionUrl.contains("?") ? "&" : "?";
		return connectionUrl + separator + "createDatabaseIfNotExist=true";
	}
}
