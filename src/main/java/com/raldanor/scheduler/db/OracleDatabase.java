/*
 * Oracle support has no create URL, so a failed first connection in Database.create ends in
 * UnsupportedOperationException.
 */
package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration;

class OracleDatabase extends NoCreateUrlDatabase
{
	OracleDatabase(final ServiceSchedulerConfiguration.DatabaseSystem dbSystem, 
            final String connectionUrl,
            final String adminName,
            final String adminPassword) throws DatabaseException
            {
		super(dbSystem, connectionUrl, adminName, adminPassword);
            }
}
