/*
 * Derby support, which creates a missing database by adding the create attribute to the connection
 * URL.
 */
package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration;

class DerbyDatabase extends Database
{
    DerbyDatabase(final ServiceSchedulerConfiguration.DatabaseSystem dbSystem,
            final String connectionUrl,
            final String adminName,
            final String adminPassword) throws DatabaseException
    {
	super(dbSystem, connectionUrl, adminName, adminPassword);
    }

    @Override
    String getCreateDatabaseUrl()
    {
	// For example, "jdbc:derby:sched" becomes "jdbc:derby:sched;create=true".
	return super.getConnectionUrl() + ";create=true";
    }
}
