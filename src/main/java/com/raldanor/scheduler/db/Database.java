package com.raldanor.scheduler.db;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.scheduler.ServiceSchedulerConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to create a database
 *
 */
public abstract class Database
{
	/** DB schemas folder */
	final static String SCHEMA_SQL_DIR = "tools/quartz/dbTables";
	/** DB schema path prefix anf postfix information */
	final static String SCHEMA_SQL_FILE_PREFIX = "tables_";
	/**
	 * For example, MariaDB resolves to <root>/tools/quartz/dbTables/tables_mysql.sql.
	 */
	final static String SCHEMA_SQL_FILE_EXT = ".sql";

	/** Quartz table name pattern, probed both in upper and in lower case */
	final static String QUARTZ_TABLES_NAME_PATTERN = "%QRTZ_%";

	// ----------------------------------------------------------------------------

	/** The Database system */
	private final ServiceSchedulerConfiguration.DatabaseSystem dbSystem;
	/** The Database connection Url */
	private final String connectionUrl;
	/** The Database admin name */
	private final String adminName;
	/** The Database admin password */
	private final String adminPassword;

	// ----------------------------------------------------------------------------

	/**
	 * Abstract Constructor for {@linkplain Database}
	 *
	 * @param dbSystem
	 *            the Database system (the {@linkplain ServiceSchedulerConfiguration.DatabaseSystem})
	 * @param connectionUrl
	 *            the Database url
	 * @param adminName
	 *            database admin name
	 * @param adminPassword
	 *            database admin password
	 * @throws DatabaseException
	 *             if the DB driver cannot be loaded.
	 */
	Database(final ServiceSchedulerConfiguration.DatabaseSystem dbSystem,
	        final String connectionUrl,
	        final String adminName,
	        final String adminPassword) throws DatabaseException
	{
		// Any failure while loading the driver, checked or not, is wrapped in a DatabaseException
		// that names the configured driver class.
		try
		{
			this.dbSystem = dbSystem;
			this.connectionUrl = connectionUrl;
			this.adminName = adminName;
			this.adminPassword = adminPassword;
			loadDriver();
		}
		catch (Exception e)
		{
			throw new DatabaseException("Error loading the DB driver (" + getDriverClassname() + ")", e);
		}
	}

	// ----------------------------------------------------------------------------

	/**
	 * Retrieves a the Database specific url to create it.
	 *
	 * @return create database url
	 */
	abstract String getCreateDatabaseUrl();

	/**
	 * Retrieves a the Database name (used by {@linkplain #getSchemaSQLFileName()})
	 *
	 * @return the Database name
	 */
	String getName()
	{
		// This is the default schema name. MariaDB and CustomDatabase override it.
		return getDbSystem().toString();
	}

	// ----------------------------------------------------------------------------

	/**
	 * Retrieves a the Database driver name configured in the {@linkplain #getDbSystem()}
	 *
	 * @return the driver class name
	 */
	final String getDriverClassname()
	{
		return getDbSystem().getDriver();
	}

	/**
	 * Get the connectionUrl.
	 *
	 * @return the connectionUrl
	 */
	final String getConnectionUrl()
	{
		return connectionUrl;
	}

	/**
	 * Get the dbSystem.
	 *
	 * @return the dbSystem
	 */
	final ServiceSchedulerConfiguration.DatabaseSystem getDbSystem()
	{
		return dbSystem;
	}

	final String getSchemaSQLFilePath()
	{
		return Utils.getEfRoot() + File.separator + SCHEMA_SQL_DIR + File.separator
		        + getSchemaSQLFileName();
	}

	/**
	 * Retrieves the Database schema filename
	 *
	 * @return the Database schema filename.
	 */
	String getSchemaSQLFileName()
	{
		return Database.SCHEMA_SQL_FILE_PREFIX + getName() + Database.SCHEMA_SQL_FILE_EXT;
	}

	// ----------------------------------------------------------------------------

	void loadDriver() throws ClassNotFoundException
	{
		// Loading the class lets a JDBC driver register itself with DriverManager.
		Class.forName(getDriverClassname());
	}

	public void unregisterDriver() throws SQLException
	{
		// This deregisters whichever driver DriverManager selects for the connection URL. It
		// throws SQLException if none accepts the URL.
		DriverManager.deregisterDriver(DriverManager.getDriver(getConnectionUrl()));
	}

	// ----------------------------------------------------------------------------
	private void createDatabase(final String connectionUrl) throws IOException, SQLException
	{
		getLog().debug("Create database with url (" + connectionUrl + "), user (" + adminName + ")");

		// Create the Database tables
		List<String> sqlStatements = getSchemaSQL();
		executeSQLStatements(connectionUrl, sqlStatements, adminName, adminPassword);
	}

	// ----------------------------------------------------------------------------
	public void create() throws IOException, SQLException
	{
		// This starts true so that the table step below is skipped when the database was just
		// created. createDatabase already ran the full schema in that case.
		boolean hasTables = true; /* be optimistic */
		// Create the Database, if needed.
		try (Connection connection = DriverManager.getConnection(getConnectionUrl(),
		        adminName,
		        adminPassword))
		{
			hasTables = hasTables( connection );
		}
		catch (SQLException e)
		{
			getLog().info("Connection to Database URL (" + getConnectionUrl() + ") failed, trying to create the Database");
			getLog().debug("Error details", e);
			
			// The full schema is run against the create URL, which creates the database and its
			// tables in one step. NoCreateUrlDatabase subclasses throw
			// UnsupportedOperationException here.
			createDatabase(getCreateDatabaseUrl());
			getLog().info("Database creation succeeded.");
		}

		// Create the Database tables, if needed.
		if (!hasTables)
		{
			getLog().warn("Database (" + getConnectionUrl() + ") exists but has no tables, trying to create the Database tables");
			// The database is reachable but empty, so the schema is run against the normal
			// connection URL.
			createDatabase(getConnectionUrl());
		}

		getLog().info("Database exists.");
	}

	// ----------------------------------------------------------------------------
	/**
	 * Probe whether the given connections database has any quartz schema tables inside.
	 * 
	 * @param connection
	 *            the connection to be probed.
	 * @return {@code true} if the database contains the needed tables, {@code false}
	 *         otherwise.
	 * @throws SQLException
	 */
	private static boolean hasTables( final Connection connection ) throws SQLException
	{
		DatabaseMetaData metaData = connection.getMetaData();

		try
		{
			// Check with all upper cased tables and if not found, try again with lowered case
			boolean hasTables = hasTables( metaData, Database.QUARTZ_TABLES_NAME_PATTERN );
			// The lowercase retry covers databases that report table names in lowercase.
			if (!hasTables)
			{
				hasTables = hasTables( metaData, Database.QUARTZ_TABLES_NAME_PATTERN.toLowerCase() );
			}
			return hasTables;
		}
		finally
		{
			// Commit any open transaction before the connection is closed
			if (!connection.getAutoCommit())
			{
				connection.commit();
			}
		}
	}

	// ----------------------------------------------------------------------------

	/**
	 * Probe whether the given connections database has any quartz schema tables inside.
	 * 
	 * @param metaData
	 *            the database metadata
	 * @param qrtzPattern
	 *            the pattern of <code>QRTZ_</code> tables
	 * @return {@code true} if the database contains the needed tables, {@code false}
	 *         otherwise.
	 * @throws SQLException
	 */

	private static boolean hasTables( final DatabaseMetaData metaData, final String qrtzPattern )
	        throws SQLException
	{
		boolean hasTable = false;
		ResultSet tables = null;

		try
		{
			tables = metaData.getTables(null, null, qrtzPattern, new String[]
			{ "TABLE" });
			// This is true if at least one table matches. The cursor then rests on the first row,
			// which the dump below starts from.
			hasTable = tables.next();
		}
		finally
		{
			// Dump the table for debugging
			if (hasTable)
			{
				// The dump runs before the result set is closed, because it reads the remaining
				// rows.
				dumpTable(tables);
			}
			if (tables != null && !tables.isClosed())
			{
				tables.close();
			}
		}

		return hasTable;
	}

	// ----------------------------------------------------------------------------
	private static void dumpTable( final ResultSet tables ) throws SQLException
	{
		// The check skips building the whole dump string when debug output is off.
		if (getStaticLog().isDebugEnabled())
		{
			getStaticLog().debug("Query for " + QUARTZ_TABLES_NAME_PATTERN + " table pattern. \n"
			        + dumpTableToString(tables));
		}
	}

	// ----------------------------------------------------------------------------
	private static String dumpTableToString( final ResultSet table ) throws SQLException
	{
		ResultSetMetaData meta = table.getMetaData();
		int cols = meta.getColumnCount();

		final StringBuilder sb = new StringBuilder();

		sb.append("Metadata information for columns:").append('\n');
		for (int i = 1; i <= cols; i++)
		{
			String out = "Column ";
			out += i;
			out += ":  ";
			out += meta.getColumnName(i);
			out += ",";
			out += meta.getColumnType(i);
			out += ",";
			out += meta.getColumnTypeName(i);

			sb.append(out).append('\n');
		}

		sb.append("Result set:").append('\n');
		int cnt = 1;
		// This is a do-while because the caller has already advanced to the first row. A plain
		// while on next() would skip it.
		do
		{
			sb.append("\nRow " + cnt + " : ");
			for (int i = 1; i <= cols; i++)
				sb.append("(" + i + ")[" + table.getString(i) + "]  ");
			cnt++;
		}
		while (table.next());
		sb.append('\n');
		return sb.toString();
	}

	// ----------------------------------------------------------------------------
	private static void executeSQLStatements( final String connUrl,
	        final List<String> sqlStatements,
	        final String username,
	        final String password ) throws SQLException

	{
		// The statements are sent as one batch on a single connection. Both the statement and the
		// connection are closed even if the batch fails.
		try (Connection conn = DriverManager.getConnection(connUrl, username, password);
		        Statement statement = conn.createStatement();)
		{
			for (String sqlStatement : sqlStatements)
			{
				statement.addBatch(sqlStatement);
			}
			statement.executeBatch();
		}
	}

	// ----------------------------------------------------------------------------
	private List<String> getSchemaSQL() throws IOException
	{
		String sqlScript;
		List<String> sqlStatements = new ArrayList<String>();

		// Read the schema SQL file content
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
		        getSchemaSQLFilePath()), StandardCharsets.US_ASCII)))
		{
			StringBuilder sb = new StringBuilder();

			String line = reader.readLine();
			while (line != null)
			{
				// Only lines that start with "--" in the first column are dropped. Indented or
				// trailing comments stay in the statement text.
				if (!line.startsWith("--"))
				{
					sb.append(line).append("\n");
				}
				line = reader.readLine();
			}

			sqlScript = sb.toString();
		}

		// Split the script into its SQL statements
		for (String sqlStatement : sqlScript.split(";"))
		{
			sqlStatement = sqlStatement.trim();
			// Omit empty statements.
			if (!sqlStatement.matches("[\\s\\t\\n\\r]*"))
			{
				sqlStatements.add(sqlStatement);
			}
		}

		if (getLog().isDebugEnabled())
			getLog().debug("SQL Statements:\n" + sqlStatements);

		return sqlStatements;
	}

	// ----------------------------------------------------------------------------

	private Log getLog()
	{
		// The logger follows the runtime subclass.
		return LogFactory.getLog(getClass());
	}

	private static Log getStaticLog()
	{
		// Static helpers have no instance, so they log under Database.
		return LogFactory.getLog(Database.class);
	}
}
