package com.raldanor.server;

import com.raldanor.common.utils.Utils;

/**
 * The EF Portal database settings read from <code>server.conf</code>: <code>ef.db.url</code> (an embedded
 * Derby database under <code>EF_DATA_ROOT</code> by default), <code>ef.db.admin.name</code>,
 * <code>ef.db.admin.password</code> and <code>ef.db.driver</code> (none by default: the JDBC driver of the URL).
 */
public final class Configuration {

  private static final String DB_URL = "ef.db.url";
  private static final String DB_ADMIN_NAME = "ef.db.admin.name";
  private static final String DB_ADMIN_PASSWORD = "ef.db.admin.password";
  private static final String DB_DRIVER = "ef.db.driver";
  /**
   * create=true makes Derby create the database on the first connection if it does not exist.
   */
  private static final String DERBY_URL = "jdbc:derby:${EF_DATA_ROOT}/derby/efdb;create=true";

  private Configuration() {
  }

  public static String getDbURL() {
    // A configured URL replaces the default as a whole; ${...} variables are expanded in either
    // one.
    return Utils.expand(Utils.getProperty(DB_URL, DERBY_URL));
  }

  public static String getDbUserName() {
    return Utils.getProperty(DB_ADMIN_NAME, "");
  }

  public static String getDbUserPassword() {
    return Utils.getProperty(DB_ADMIN_PASSWORD, "");
  }

  public static String getDbDriver() {
    // Unset by default, and then no driver class is named.
    return Utils.getProperty(DB_DRIVER);
  }
}
