/*
 * Builds JDBC URLs per DatabaseDriver in one of two ways. One fills a template's %…% placeholders
 * with server, port, database, Oracle SID or service, SQL Server instance and Snowflake account
 * name. The other puts a driver prefix in front of a user-supplied connection string. Both read
 * static immutable maps keyed by driver: one of templates, one of prefixes for drivers that accept
 * custom connection strings. getUrl(DatabaseConnectionInfo) resolves the driver from the info's
 * type and driver codes, then takes one path or the other; the class holds no mutable state.
 */
package com.lordeTia.database.jdbc;

import com.google.common.collect.ImmutableMap;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;

/**
 * <p>
 *     Handles creation of JDBC URLs from a database type and a database driver.
 * </p>
 * <p>
 *      Done through a list of mappings. Each mapping contains a template to be filled with data (JDBC URL).
 * </p>
 * */
public class JdbcUrlTemplate {

    // JDBC URL Prefixes

    private static final String MYSQL_PREFIX = "jdbc:mysql://";
    private static final String MYSQL_AURORA_PREFIX = "jdbc:mysql:aws://";
    private static final String MYSQL_AWS_WRAPPER_PREFIX = "jdbc:aws-wrapper:mariadb://";
    private static final String MSSQL_JTDS_PREFIX = "jdbc:jtds:sqlserver://";
    /**
     * Three SQL Server-family drivers share this prefix, so a connection string that already
     * starts with it passes through unchanged for each of them.
     */
    private static final String MSSQL_MICROSOFT_PREFIX = "jdbc:sqlserver://";
    private static final String SYNAPSE_PREFIX = "jdbc:sqlserver://";
    private static final String FABRIC_WAREHOUSE_PREFIX = "jdbc:sqlserver://";
    private static final String POSTGRES_PREFIX = "jdbc:postgresql://";
    private static final String POSTGRES_AWS_WRAPPER_PREFIX = "jdbc:aws-wrapper:postgresql://";
    private static final String REDSHIFT_PREFIX = "jdbc:redshift://";
    private static final String ORACLE_PREFIX = "jdbc:oracle:thin:@";
    private static final String SNOWFLAKE_PREFIX = "jdbc:snowflake://";

    // Replacement strings

    private static final String H2 = "jdbc:h2:${lordeTia.dataDir}/%db_name%";
    private static final String MYSQL = MYSQL_PREFIX + "%db_server%%db_port%/%db_name%";
    private static final String MYSQL_AURORA = MYSQL_AURORA_PREFIX + "%db_server%%db_port%/%db_name%";
    private static final String MYSQL_AWS_WRAPPER = MYSQL_AWS_WRAPPER_PREFIX + "%db_server%%db_port%/%db_name%";
    /**
     * jTDS takes the instance after the database, as ";instance=name".
     */
    private static final String MSSQL_JTDS = MSSQL_JTDS_PREFIX + "%db_server%%db_port%/%db_name%%db_instance_param%";
    private static final String MSSQL_MICROSOFT = MSSQL_MICROSOFT_PREFIX + "%db_server%%db_instance_param%%db_port%;databaseName=%db_name%";
    /**
     * The Synapse and Fabric templates carry no database name, and the Fabric template carries no
     * instance either.
     */
    private static final String SYNAPSE = SYNAPSE_PREFIX + "%db_server%%db_instance_param%%db_port%";
    private static final String FABRIC_WAREHOUSE = FABRIC_WAREHOUSE_PREFIX + "%db_server%%db_port%";
    private static final String POSTGRES = POSTGRES_PREFIX + "%db_server%%db_port%/%db_name%";
    private static final String POSTGRES_AWS_WRAPPER = POSTGRES_AWS_WRAPPER_PREFIX + "%db_server%%db_port%/%db_name%";
    private static final String REDSHIFT = REDSHIFT_PREFIX + "%db_server%%db_port%/%db_name%";
    private static final String ORACLE = ORACLE_PREFIX + "%db_server%%db_port%%db_delimiter%%db_sidOrService%";
    /**
     * Only the account name is substituted; server, port and database are ignored.
     */
    private static final String SNOWFLAKE = SNOWFLAKE_PREFIX + "%db_accountName%.snowflakecomputing.com";
    /**
     * Fixed URLs with no placeholders; GenericJdbcUrlParser matches these exact strings to recover
     * the database name.
     */
    private static final String S3 = "jdbc:h2:mem:s3";
    private static final String AZURE_STORAGE = "jdbc:h2:mem:azure_storage";
    private static final String GCP_STORAGE = "jdbc:h2:mem:gcp_storage";

    // JDBC URL prefixes of drivers that support custom connection strings

    public String getPrefix(DatabaseDriver databaseDriver) {
        // Returns null for drivers absent from PREFIX_MAP.
        return PREFIX_MAP.get(databaseDriver);
    }

    /**
     * Omits H2 and the three storage drivers, so getUrl(driver, connectionString) rejects them.
     */
    private final static ImmutableMap<DatabaseDriver, String> PREFIX_MAP= ImmutableMap.<DatabaseDriver, String>builder()
            .put(DatabaseDriver.MYSQL, MYSQL_PREFIX)
            .put(DatabaseDriver.MYSQL_AURORA, MYSQL_AURORA_PREFIX)
            .put(DatabaseDriver.MYSQL_AWS_WRAPPER, MYSQL_AWS_WRAPPER_PREFIX)
            .put(DatabaseDriver.MSSQL_JTDS, MSSQL_JTDS_PREFIX)
            .put(DatabaseDriver.MSSQL_MICROSOFT, MSSQL_MICROSOFT_PREFIX)
            .put(DatabaseDriver.SYNAPSE, SYNAPSE_PREFIX)
            .put(DatabaseDriver.FABRIC_WAREHOUSE, FABRIC_WAREHOUSE_PREFIX)
            .put(DatabaseDriver.POSTGRES, POSTGRES_PREFIX)
            .put(DatabaseDriver.POSTGRES_AWS_WRAPPER, POSTGRES_AWS_WRAPPER_PREFIX)
            .put(DatabaseDriver.REDSHIFT, REDSHIFT_PREFIX)
            .put(DatabaseDriver.ORACLE, ORACLE_PREFIX)
            .put(DatabaseDriver.SNOWFLAKE, SNOWFLAKE_PREFIX)
            .build();

    // JDBC URL templates per driver

    private final static ImmutableMap<DatabaseDriver, String> MAP = ImmutableMap.<DatabaseDriver, String>builder()
            .put(DatabaseDriver.H2, H2)
            .put(DatabaseDriver.MYSQL, MYSQL)
            .put(DatabaseDriver.MYSQL_AURORA, MYSQL_AURORA)
            .put(DatabaseDriver.MYSQL_AWS_WRAPPER, MYSQL_AWS_WRAPPER)
            .put(DatabaseDriver.MSSQL_JTDS, MSSQL_JTDS)
            .put(DatabaseDriver.MSSQL_MICROSOFT, MSSQL_MICROSOFT)
            .put(DatabaseDriver.SYNAPSE, SYNAPSE)
            .put(DatabaseDriver.FABRIC_WAREHOUSE, FABRIC_WAREHOUSE)
            .put(DatabaseDriver.POSTGRES, POSTGRES)
            .put(DatabaseDriver.POSTGRES_AWS_WRAPPER, POSTGRES_AWS_WRAPPER)
            .put(DatabaseDriver.REDSHIFT, REDSHIFT)
            .put(DatabaseDriver.ORACLE, ORACLE)
            .put(DatabaseDriver.SNOWFLAKE, SNOWFLAKE)
            .put(DatabaseDriver.S3, S3)
            .put(DatabaseDriver.AZURE_STORAGE, AZURE_STORAGE)
            .put(DatabaseDriver.GCP_STORAGE, GCP_STORAGE)
            .build();

    /**
     * Get the JDBC URL template.
     * */
    public String get(DatabaseDriver databaseDriver) {
        // Returns the template with its placeholders still in it, or null when the driver has no
        // template.
        return MAP.get(databaseDriver);
    }


    /**
     * Get JDBC URL from Database connection info
     * */
    public String getUrl(DatabaseConnectionInfo connectionInfo) {

        String dbTypeCode = connectionInfo.getTypeEnum().toDatabaseType().getCode();
        // The type code and the driver code together pick the DatabaseDriver used by both paths
        // below.
        DatabaseDriver databaseDriver = DatabaseDriver.find(dbTypeCode, connectionInfo.getDatabaseDriver());

        // Connection-string mode ignores server, port, database and the other fields.
        if (connectionInfo.isUseConnectionString()) {
            return getUrl(databaseDriver, connectionInfo.getConnectionString());
        }

        return getUrl(databaseDriver,
                connectionInfo.getServer(),
                connectionInfo.getPort(),
                connectionInfo.getDatabase(),
                connectionInfo.getSid(),
                connectionInfo.getService(),
                connectionInfo.getInstance(),
                connectionInfo.getAccountName()
        );
    }

    /**
     * Get JDBC URL from raw Database connection info
     * */
    public String getUrl(String databaseType,
                         String databaseDriver,
                         String server,
                         String port,
                         String database,
                         String sid,
                         String service,
                         String instance,
                         String accountName) {
        // Resolves the driver from its codes, then fills the template the same way as the overload
        // below.
        return getUrl(DatabaseDriver.find(databaseType, databaseDriver), server, port, database, sid, service, instance, accountName);
    }

    public String getUrl(DatabaseDriver databaseDriver,
                         String server,
                         String port,
                         String database,
                         String sid,
                         String service,
                         String instance,
                         String accountName) {

        // replace skips null values, so a null argument leaves its placeholder in the URL. The
        // "${lordeTia.dataDir}" part of the H2 template is never substituted here.
        String urlTemplate = MAP.get(databaseDriver);
        // no driver and no template (a local directory needs no connection): no URL
        if (urlTemplate == null) {
            return null;
        }

        String url = replace(urlTemplate, "%db_server%", server);
        // A null or empty port removes the placeholder entirely, so no bare colon is left after
        // the server.
        if (port != null && !port.isEmpty()) {
            url = replace(url, "%db_port%", ":" + port);
        } else {
            url = replace(url, "%db_port%", "");
        }
        // Every placeholder is tried on every template; any placeholder a template lacks is a
        // no-op.
        url = replace(url, "%db_name%", database);
        url = replace(url, "%db_accountName%", accountName);

        // A service that is blank after trimming falls back to the SID, with ':' as the delimiter
        // instead of '/'.
        if (service != null && !"".equals(service.trim())) {
            url = replace(url, "%db_delimiter%", "/");
            url = replace(url, "%db_sidOrService%", service);
        } else {
            url = replace(url, "%db_delimiter%", ":");
            url = replace(url, "%db_sidOrService%", sid);
        }

        // Instance handling depends on the driver: jTDS appends a property, drivers that
        // usesMicrosoftJdbcDriver reports get a backslash prefix, and any other driver gets no
        // instance substitution.
        boolean instanceIsEmpty = instance == null || "".equals(instance.trim());
        if (databaseDriver == DatabaseDriver.MSSQL_JTDS) {

            String dbInstanceParam = "";
            if (!instanceIsEmpty) {
                dbInstanceParam = ";instance=" + instance;
            }
            url = replace(url, "%db_instance_param%", dbInstanceParam);

        } else if (DatabaseDriver.usesMicrosoftJdbcDriver(databaseDriver)) {

            // The Java literal "\\" is one backslash, giving for example "\SQLEXPRESS"; a blank
            // instance removes the placeholder.
            String dbInstanceParam = !instanceIsEmpty ? "\\" + instance : "";
            url = replace(url, "%db_instance_param%", dbInstanceParam);
        }

        return url;
    }

    public String getUrl(DatabaseDriver databaseDriver, String connectionString) {

        String prefix = PREFIX_MAP.get(databaseDriver);
        if (prefix == null) {
            throw new IllegalArgumentException("Database driver '" + databaseDriver + "' is not supported for custom connection strings.");
        }

        if (connectionString.toLowerCase().startsWith(prefix.toLowerCase())) {
            return connectionString;
        }

        return prefix + connectionString;
    }

    /**
     * Plain String.replace, so the placeholder is matched literally and every occurrence is
     * replaced.
     */
    private String replace(String url, String regex, String value) {

        if (value == null) {
            return url;
        }

        return url.replace(regex, value);
    }

}
