/*
 * Reads scheduler settings through Utils property lookups and turns them into the Properties that
 * configure a Quartz scheduler. getQuartzProperties is the main path. It sets fixed defaults,
 * picks a RAM or JDBC job store from getTriggerStoreType, and for JDBC fills one named data source
 * from getDatabaseSystem and getDataSourceURL. It then copies every org.quartz.* property on top
 * of the result. Each getter reads its property again on every call, and the class keeps no state
 * of its own.
 */
package com.raldanor.scheduler;

import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.Utils;

import java.util.Locale;
import java.util.Properties;

/**
 * Scheduler settings read from <code>server.conf</code>: the trigger store (<code>ef.scheduler.store</code>,
 * <code>db</code> by default, or <code>ram</code>), the start delay (<code>ef.scheduler.init.delay</code>, seconds)
 * and the trigger database (<code>ef.scheduler.db</code>, <code>ef.scheduler.db.url</code>,
 * <code>ef.scheduler.db.admin.name</code>, <code>ef.scheduler.db.admin.password</code>, and
 * <code>ef.scheduler.db.driver</code> for a <code>custom</code> one); embedded Derby under
 * <code>EF_DATA_ROOT</code> by default. Any <code>org.quartz.*</code> property of <code>server.conf</code> is
 * passed to Quartz as is.
 */
public final class ServiceSchedulerConfiguration {

    private static final String STORE = "ef.scheduler.store";
    private static final String INIT_DELAY = "ef.scheduler.init.delay";
    private static final String DB = "ef.scheduler.db";
    private static final String DB_URL = "ef.scheduler.db.url";
    private static final String DB_ADMIN_NAME = "ef.scheduler.db.admin.name";
    private static final String DB_ADMIN_PASSWORD = "ef.scheduler.db.admin.password";
    private static final String DB_DRIVER = "ef.scheduler.db.driver";
    /**
     * The default Derby location; getDataSourceURL resolves the placeholder with Utils.expand.
     */
    private static final String DERBY_URL = "jdbc:derby:${EF_DATA_ROOT}/derby/triggers";
    private static final String QUARTZ_PREFIX = "org.quartz.";
    /**
     * The one data source name; the jobStore.dataSource value and the dataSource.<name>.* keys
     * must both use it for Quartz to link them.
     */
    private static final String DATA_SOURCE = "efTriggersDB";

    /**
     * Where Quartz keeps the triggers.
     */
    public enum TriggerStoreType {
        /**
         * Lower-case constants, so a lower-cased property value maps to them through valueOf.
         */
        db,
        ram
    }

    /**
     * The supported trigger databases, with their JDBC driver and Quartz delegate.
     */
    public enum DatabaseSystem {
        DERBY("org.apache.derby.jdbc.EmbeddedDriver", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate"),
        MYSQL("com.mysql.cj.jdbc.Driver", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate"),
        MARIADB("org.mariadb.jdbc.Driver", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate"),
        ORACLE("oracle.jdbc.OracleDriver", "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate"),
        /**
         * Has no fixed driver; getDriver reads it from ef.scheduler.db.driver instead.
         */
        CUSTOM(null, "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");

        private final String driver;
        private final String delegate;

        DatabaseSystem(final String driver, final String delegate) {
            this.driver = driver;
            this.delegate = delegate;
        }

        public String getDriver() {
            // For CUSTOM, the driver comes from configuration on each call; every other system
            // returns its built-in class name.
            return this == CUSTOM ? Utils.getProperty(DB_DRIVER) : driver;
        }

        @Override
        public String toString() {
            // Lower-case name, so DERBY prints as "derby". getDatabaseSystem uses this as its
            // default value and upper-cases it again for valueOf.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private ServiceSchedulerConfiguration() {
    }

    public static TriggerStoreType getTriggerStoreType() {
        // The value is trimmed and lower-cased, so " RAM " selects ram. Any other word makes
        // valueOf throw IllegalArgumentException, which is not caught here and reaches the caller.
        return TriggerStoreType.valueOf(Utils.getProperty(STORE, TriggerStoreType.db.name()).trim().toLowerCase(Locale.ROOT));
    }

    public static int getInitDelaySecs() {
        return Utils.getIntProperty(INIT_DELAY, 0);
    }

    public static DatabaseSystem getDatabaseSystem() throws MissingConfigurationException {
        // Case-insensitive after trimming: " MySql " becomes MYSQL; an unset property falls back
        // to derby.
        final String value = Utils.getProperty(DB, DatabaseSystem.DERBY.toString()).trim();
        try {
            return DatabaseSystem.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown name is reported as a MissingConfigurationException that names the value
            // and the property.
            throw new MissingConfigurationException("Unknown trigger database (" + value + ") in " + DB);
        }
    }

    public static String getDataSourceURL() throws MissingConfigurationException {
        final String url = Utils.getProperty(DB_URL);
        // An explicit URL takes precedence for any database, after its placeholders are expanded.
        if (!Utils.isVoid(url)) {
            return Utils.expand(url);
        }
        // Only Derby has a built-in URL; every other system needs ef.scheduler.db.url to be set.
        if (getDatabaseSystem() != DatabaseSystem.DERBY) {
            throw new MissingConfigurationException("Missing EF Portal configuration property " + DB_URL);
        }
        return Utils.expand(DERBY_URL);
    }

    public static String getDataSourceAdminName() {
        return Utils.getProperty(DB_ADMIN_NAME);
    }

    public static String getDataSourceAdminPassword() {
        return Utils.getProperty(DB_ADMIN_PASSWORD);
    }

    /**
     * @return the Quartz properties: a RAM or JDBC (<code>JobStoreTX</code>) store as configured, then any
     *         <code>org.quartz.*</code> property of <code>server.conf</code>
     */
    public static Properties getQuartzProperties() throws MissingConfigurationException {
        final Properties props = new Properties();
        // Set first so that the org.quartz.* loop below can replace these defaults; for example,
        // org.quartz.threadPool.threadCount=10 in the configuration overrides 5.
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        props.setProperty("org.quartz.threadPool.threadCount", "5");
        if (getTriggerStoreType() == TriggerStoreType.db) {
            final String ds = "org.quartz.dataSource." + DATA_SOURCE + ".";
            props.setProperty("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
            // The delegate comes from the chosen system: OracleDelegate for oracle and
            // StdJDBCDelegate for the rest.
            props.setProperty("org.quartz.jobStore.driverDelegateClass", getDatabaseSystem().delegate);
            props.setProperty("org.quartz.jobStore.dataSource", DATA_SOURCE);
            props.setProperty(ds + "driver", getDatabaseSystem().getDriver());
            props.setProperty(ds + "URL", getDataSourceURL());
            // Unset credentials become empty strings.
            props.setProperty(ds + "user", Utils.getProperty(DB_ADMIN_NAME, ""));
            props.setProperty(ds + "password", Utils.getProperty(DB_ADMIN_PASSWORD, ""));
        } else {
            props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        }
        // Copied last, so configured org.quartz.* values take precedence over everything set
        // above, including the job store class.
        for (final String name : Utils.enumerateProperties()) {
            if (name.startsWith(QUARTZ_PREFIX)) {
                props.setProperty(name, Utils.getProperty(name));
            }
        }
        return props;
    }
}
