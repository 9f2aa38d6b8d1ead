/*
 * Enumerates the supported data-source drivers, pairing each constant with a lowercase code, a
 * display name, a driver/version description, a database type, a default encryption mode and a
 * JDBC URL parser. The version descriptions are computed once, while the constants are built, by
 * reflective probes of classes, static fields or classpath resources that may be absent. Each
 * probe catches Exception and returns a fixed fallback text, so a missing driver class yields that
 * text instead of an exception. Static helpers map a database type plus a JDBC URL or a driver
 * name to a constant, group constants by type, and test H2 versions against the computed
 * description.
 */
package com.lordeTia.database;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.jdbc.GenericJdbcUrlParser;
import com.lordeTia.database.jdbc.JdbcUrlParser;
import com.lordeTia.database.jdbc.driver.oracle.OracleJdbcUrlParser;
import com.lordeTia.database.jdbc.driver.sqlserver.SqlServerJdbcUrlParser;
import com.lordeTia.util.StringUtilsExtension;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public enum DatabaseDriver {

    H2(getH2DriverInfo()),
    //this code (mysql) is used also to support MariaDB
    MYSQL("mysql", "MySQL", getMariaDbDriverVersion(), DatabaseType.MYSQL, Encryption.NONE, new GenericJdbcUrlParser()),
    /**
     * Must stay declared after MYSQL: enum constants are initialised in declaration order, so
     * MYSQL would still be null here if it came later, and getDriverInfo() would throw while the
     * enum loads.
     */
    MYSQL_AWS_WRAPPER("aws_wrapper_mysql", "Amazon Aurora MySQL", getAwsAdvancedWrapperDriverVersion(MYSQL.getDriverInfo()), DatabaseType.MYSQL, Encryption.SSL, new GenericJdbcUrlParser()),
    MYSQL_AURORA("aurora_mysql", "Amazon Aurora MySQL (Deprecated)", getAwsAuroraMysqlVersion(), DatabaseType.MYSQL, Encryption.NONE, new GenericJdbcUrlParser()),
    ORACLE(getDriverInfoFromClass("oracle.jdbc.OracleDriver"), new OracleJdbcUrlParser()),
    POSTGRES(getDriverInfoFromClass("org.postgresql.Driver"), "PostgreSQL"),
    /**
     * Reads POSTGRES's description the same way, so it must stay declared after POSTGRES.
     */
    POSTGRES_AWS_WRAPPER("aws_wrapper_postgres", "Amazon Aurora PostgreSQL", getAwsAdvancedWrapperDriverVersion(POSTGRES.getDriverInfo()), DatabaseType.POSTGRES, Encryption.SSL, new GenericJdbcUrlParser()),
    REDSHIFT(getRedshiftDbDriverVersion(), Encryption.SSL),
    MSSQL_MICROSOFT("sqlserver", "Microsoft", getMicrosoftJdbcDriverVersion(), DatabaseType.MSSQL, Encryption.SSL_IF_AVAILABLE, new SqlServerJdbcUrlParser()),
    MSSQL_JTDS("mssql", "JTDS", getDriverInfoFromClass("net.sourceforge.jtds.jdbc.Driver"), DatabaseType.MSSQL, Encryption.SSL_IF_AVAILABLE, new GenericJdbcUrlParser()),
    FABRIC_WAREHOUSE(getMicrosoftJdbcDriverVersion(), Encryption.SSL, new SqlServerJdbcUrlParser()),
    SYNAPSE(getMicrosoftJdbcDriverVersion(), Encryption.SSL, new SqlServerJdbcUrlParser()),
    SNOWFLAKE(getDriverInfoFromClass("net.snowflake.client.api.driver.SnowflakeDriver"), Encryption.SSL),
    /**
     * S3 and LOCAL pass a fixed sentence as their driver description instead of a probed version.
     */
    S3("Amazon S3 SDK"),
    AZURE_STORAGE(getDriverInfoFromClass("com.azure.storage.file.datalake.DataLakeFileClient")),
    GCP_STORAGE(getDriverInfoFromClass("com.google.cloud.storage.Storage")),
    LOCAL("Driver not needed.");

    public static final String UNKNOWN_NAME_AND_VERSION = "unknown";

    private final String code;
    private final String driverName;
    private final String driverInfo;
    private final DatabaseType databaseType;
    private final Encryption defaultEncryption;
    private final JdbcUrlParser jdbcUrlParser;

    /**
     * Explicit variant used where the code differs from the constant name; the code is lowercased
     * so toString() and find() see e.g. "aws_wrapper_mysql".
     */
    DatabaseDriver(String code, String driverName, String driverInfo, DatabaseType databaseType, Encryption defaultEncryption, JdbcUrlParser jdbcUrlParser) {
        this.code = code.toLowerCase();
        this.databaseType = databaseType;
        this.driverName = driverName;
        this.driverInfo = driverInfo;
        this.defaultEncryption = defaultEncryption;
        this.jdbcUrlParser = jdbcUrlParser;
    }

    DatabaseDriver(String driverInfo) {
        // The (String) cast is needed because a bare null would also fit the JdbcUrlParser and
        // Encryption two-argument constructors, making the call ambiguous.
        this(driverInfo, (String) null);
    }

    /**
     * Derives code, type and name from the constant name, so DatabaseType.valueOf must accept that
     * name or loading fails; without an explicit name, S3 becomes "S3", LOCAL "Local" and
     * AZURE_STORAGE "Azure_storage".
     */
    DatabaseDriver(String driverInfo, String driverName) {
        this.code = this.name().toLowerCase();
        this.databaseType = DatabaseType.valueOf(this.name());
        this.driverName = driverName != null ? driverName : this.name().substring(0, 1).toUpperCase() + this.name().substring(1).toLowerCase();
        this.driverInfo = driverInfo;
        this.defaultEncryption = Encryption.IGNORE;
        this.jdbcUrlParser = new GenericJdbcUrlParser();
    }

    /**
     * Same derivation as above with IGNORE encryption; only the parser is supplied, as for ORACLE.
     */
    DatabaseDriver(String driverInfo, JdbcUrlParser jdbcUrlParser) {
        this.code = this.name().toLowerCase();
        this.databaseType = DatabaseType.valueOf(this.name());
        this.driverName = this.name().substring(0, 1).toUpperCase() + this.name().substring(1).toLowerCase();
        this.driverInfo = driverInfo;
        this.defaultEncryption = Encryption.IGNORE;
        this.jdbcUrlParser = jdbcUrlParser;
    }

    /**
     * Same derivation with the generic parser; SNOWFLAKE gets code "snowflake" and name
     * "Snowflake".
     */
    DatabaseDriver(String driverInfo, Encryption defaultEncryption) {
        this.code = this.name().toLowerCase();
        this.databaseType = DatabaseType.valueOf(this.name());
        this.driverName = this.name().substring(0, 1).toUpperCase() + this.name().substring(1).toLowerCase();
        this.driverInfo = driverInfo;
        this.defaultEncryption = defaultEncryption;
        this.jdbcUrlParser = new GenericJdbcUrlParser();
    }

    /**
     * Same derivation; FABRIC_WAREHOUSE gets name "Fabric_warehouse", since only the first
     * character is upper-cased.
     */
    DatabaseDriver(String driverInfo, Encryption defaultEncryption, JdbcUrlParser jdbcUrlParser) {
        this.code = this.name().toLowerCase();
        this.databaseType = DatabaseType.valueOf(this.name());
        this.driverName = this.name().substring(0, 1).toUpperCase() + this.name().substring(1).toLowerCase();
        this.driverInfo = driverInfo;
        this.defaultEncryption = defaultEncryption;
        this.jdbcUrlParser = jdbcUrlParser;
    }

    public String getCode() {
        return this.code;
    }

    public String getDriverName() {
        return this.driverName;
    }

    /**
     * Returns the code, so string conversion yields e.g. "sqlserver" rather than
     * "MSSQL_MICROSOFT".
     */
    @Override
    public String toString() {
        return code;
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    /**
     * Picks a constant from a type name and a JDBC URL: the URL prefix picks the variant for
     * MSSQL, MySQL and Postgres, while any other type resolves by constant name. For MSSQL, a URL
     * starting "jdbc:sqlserver:" gives MSSQL_MICROSOFT; anything else, null included, gives
     * MSSQL_JTDS.
     */
    public static DatabaseDriver from(String databaseType, String jdbcUrl) {
        if (DatabaseType.MSSQL.matches(databaseType)) {
            return isMicrosoftDriverJdbcUrl(jdbcUrl) ? DatabaseDriver.MSSQL_MICROSOFT : DatabaseDriver.MSSQL_JTDS;
        } else if (DatabaseType.MYSQL.matches(databaseType)) {
            if (isAwsAuroraJdbcUrl(jdbcUrl)) {
                return DatabaseDriver.MYSQL_AURORA;
            }
            // A MySQL URL matching neither AWS prefix, null included, falls through to plain
            // MYSQL.
            if (isAwsWrapperMySQL(jdbcUrl)) {
                return  DatabaseDriver.MYSQL_AWS_WRAPPER;
            }
            return DatabaseDriver.MYSQL;
        } else if (DatabaseType.POSTGRES.matches(databaseType)) {
            return isAwsWrapperPostgres(jdbcUrl) ? DatabaseDriver.POSTGRES_AWS_WRAPPER : DatabaseDriver.POSTGRES;
        } else {
            // Upper-cases the type name, so "snowflake" gives SNOWFLAKE; a name with no constant
            // throws IllegalArgumentException.
            return DatabaseDriver.valueOf(databaseType.toUpperCase());
        }
    }

    public DatabaseType getDatabaseType() {
        return this.databaseType;
    }

    public Encryption getDefaultEncryption() {
        return this.defaultEncryption;
    }

    public static boolean isMicrosoftDriverJdbcUrl(String jdbcUrl) {
        return jdbcUrl != null && jdbcUrl.trim().startsWith("jdbc:sqlserver:");
    }

    public static boolean isAwsAuroraJdbcUrl(String jdbcUrl) {
        return jdbcUrl != null && jdbcUrl.trim().startsWith("jdbc:mysql:aws:");
    }
    
    public static boolean isAwsWrapperMySQL(String jdbcUrl) {
        return jdbcUrl != null && jdbcUrl.trim().startsWith("jdbc:aws-wrapper:mariadb:");
    }

    public static boolean isAwsWrapperPostgres(String jdbcUrl) {
        return jdbcUrl != null && jdbcUrl.trim().startsWith("jdbc:aws-wrapper:postgresql:");
    }

    /**
     * Resolves by a driver name instead of a URL; the name matches a constant's code or enum name,
     * ignoring case, so "mssql" and "MSSQL_JTDS" both select JTDS.
     */
    public static  DatabaseDriver find(String databaseType, String databaseDriver){
        Predicate<DatabaseDriver> driverMatcher = (it) -> {
            return it.code.equalsIgnoreCase(databaseDriver) || it.name().equalsIgnoreCase(databaseDriver);
        };
        if (DatabaseType.MSSQL.matches(databaseType)) {
            // Unlike from(), MSSQL here defaults to the Microsoft driver unless the JTDS driver is
            // named.
            return driverMatcher.test(DatabaseDriver.MSSQL_JTDS) ? DatabaseDriver.MSSQL_JTDS :  DatabaseDriver.MSSQL_MICROSOFT;
        } else if(DatabaseType.MYSQL.matches(databaseType)){
            if (driverMatcher.test(MYSQL_AURORA)) {
                return DatabaseDriver.MYSQL_AURORA;
            } else if (driverMatcher.test(MYSQL_AWS_WRAPPER)) {
                return DatabaseDriver.MYSQL_AWS_WRAPPER;
            }
        } else if(DatabaseType.POSTGRES.matches(databaseType)){
            if (driverMatcher.test(POSTGRES_AWS_WRAPPER)) {
                return DatabaseDriver.POSTGRES_AWS_WRAPPER;
            }
        }
        // MySQL and Postgres requests naming no AWS variant end up here, as does every other type,
        // and are resolved by the upper-cased type name.
        return DatabaseDriver.valueOf(databaseType.toUpperCase());
    }

    /**
     * Builds "title version" from the jar manifest attributes of the class's package; a missing
     * class, a null package or a missing or empty attribute gives "unknown".
     */
    private static String getDriverInfoFromClass(String className){
        try {
            Class<?> aClass = Class.forName(className);
            final String title = aClass.getPackage().getImplementationTitle();
            final String version = aClass.getPackage().getImplementationVersion();
            if (title == null || "".equals(title) || version == null || "".equals(version)) {
                return "unknown";
            }
            return title + " " + version;
        } catch (Exception e) {
           return UNKNOWN_NAME_AND_VERSION;
        }
    }

    /**
     * Tries the manifest first; if that gives "unknown", opens an in-memory H2 database through
     * reflective JDBC calls and asks it for H2VERSION(), prefixing the answer with "H2 ". Any
     * failure, including one thrown while closing, gives "unknown".
     */
    private static String getH2DriverInfo() {
        try {
            String result = getDriverInfoFromClass("org.h2.Driver");
            if (!Objects.equals(result, UNKNOWN_NAME_AND_VERSION)) {
                return result;
            }

            Object connection = null;
            Object statement = null;

            try {
                Class.forName("org.h2.Driver");

                // Get DriverManager class
                Class<?> driverManagerClass = Class.forName("java.sql.DriverManager");
                Method getConnectionMethod = driverManagerClass.getMethod("getConnection", String.class, String.class, String.class);

                // Create connection
                connection = getConnectionMethod.invoke(null, "jdbc:h2:mem:testdb", "sa", "");

                // Create statement
                Method createStatementMethod = connection.getClass().getMethod("createStatement");
                statement = createStatementMethod.invoke(connection);

                // Execute query
                Method executeQueryMethod = statement.getClass().getMethod("executeQuery", String.class);
                Object resultSet = executeQueryMethod.invoke(statement, "SELECT H2VERSION()");

                // Get result
                Method nextMethod = resultSet.getClass().getMethod("next");
                boolean hasNext = (boolean) nextMethod.invoke(resultSet);

                Object version = null;

                if (hasNext) {
                    Method getStringMethod = resultSet.getClass().getMethod("getString", int.class);
                    version = getStringMethod.invoke(resultSet, 1);
                    version = "H2 " + version;
                }

                // Passes the unknown marker as the fallback when no row was read and version stays
                // null.
                return StringUtilsExtension.getNonNullNonEmptyString(version, UNKNOWN_NAME_AND_VERSION);
            } finally {
                // Clean up resources in reverse order
                if (statement != null) {
                    Method closeMethod = statement.getClass().getMethod("close");
                    closeMethod.invoke(statement);
                }
                if (connection != null) {
                    Method closeMethod = connection.getClass().getMethod("close");
                    closeMethod.invoke(connection);
                }
            }
        } catch (Exception e) {
            return UNKNOWN_NAME_AND_VERSION;
        }
    }

    /**
     * Joins the driver's static DRIVER_NAME field with the version reported by its VersionFactory
     * singleton; any reflective failure gives "unknown".
     */
    private static String getMariaDbDriverVersion() {
        try {
            String name = (String) Class.forName("org.mariadb.jdbc.DatabaseMetaData").getField("DRIVER_NAME").get(null);
            Object versionObject = Class.forName("org.mariadb.jdbc.util.VersionFactory").getMethod("getInstance").invoke(null);
            String version = (String) Class.forName("org.mariadb.jdbc.util.Version").getMethod("getVersion").invoke(versionObject);
            return name + " " + version;
        }  catch (Exception e) {
            return UNKNOWN_NAME_AND_VERSION;
        }

    }

    /**
     * Reads the "version" key of a properties resource shipped beside the Redshift driver class.
     * If the class or resource is missing, load fails and only the driver name is returned.
     */
    private static String getRedshiftDbDriverVersion() {
        String driverName = "Amazon Redshift JDBC Driver";

        try (InputStream propertiesInputStream = Class.forName("com.amazon.redshift.Driver").getResourceAsStream("/redshift_jdbc_driver.properties")) {
            final Properties properties = new Properties();
            properties.load(propertiesInputStream);

            String version = properties.getProperty("version");
            // A blank version leaves a trailing space: "Amazon Redshift JDBC Driver ".
            if (version == null || version.isBlank()) {
                version = "";
            }
            return driverName + " " + version;
        }  catch (Exception e) {
            return driverName;
        }
    }

    /**
     * Appends the static CJ_VERSION constant of the shaded connector class; if it cannot be read,
     * only "AWS Aurora MySQL" is returned.
     */
    private static String getAwsAuroraMysqlVersion() {
        String name = "AWS Aurora MySQL";
        try {
            final String version = (String) Class.forName("software.aws.rds.jdbc.mysql.shading.com.mysql.cj.Constants").getField("CJ_VERSION").get(null);
            return name + " " + version;
        } catch (Exception e) {
            return name;
        }
    }

    private static String getMicrosoftJdbcDriverVersion() {
        try {
            final Class<?> sqlServerConnectionClass = Class.forName("com.microsoft.sqlserver.jdbc.SQLServerConnection");
            final Class<?> sqlServerMetaDataClass = Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDatabaseMetaData");
            // The metadata object is built with a null connection only so getDriverVersion() can
            // be called; any failure gives "unknown".
            final Object sqlServerMetaDataInstance = sqlServerMetaDataClass.getConstructor(sqlServerConnectionClass).newInstance((Object) null);
            final String version = (String) sqlServerMetaDataClass.getMethod("getDriverVersion").invoke(sqlServerMetaDataInstance);
            return "Microsoft JDBC Driver " + version;
        } catch (Exception e) {
            return UNKNOWN_NAME_AND_VERSION;
        }
    }

    /**
     * Prefixes the wrapped driver's description with the wrapper's DRIVER_VERSION. If the wrapper
     * is absent its version is empty, giving e.g. "AWS Advanced Wrapper  with unknown" with a
     * double space.
     */
    private static String getAwsAdvancedWrapperDriverVersion(String wrappedDriverVersion) {
        String awsWrapperVersion;
        try {
            Class<?> driverInfoClass = Class.forName("software.amazon.jdbc.util.DriverInfo");
            awsWrapperVersion = (String)driverInfoClass.getField("DRIVER_VERSION").get(null);
        } catch (Exception e) {
            awsWrapperVersion = "";
        }
        return "AWS Advanced Wrapper " + awsWrapperVersion + " with " + wrappedDriverVersion;
    }

    /**
     * Returns the constants whose type is the given one, in declaration order, so MYSQL,
     * MYSQL_AWS_WRAPPER and MYSQL_AURORA appear in that order; null gives an empty list.
     */
    public static ImmutableList<DatabaseDriver> findAllByDatabaseType(DatabaseType databaseType) {
        if (databaseType == null) {
            return ImmutableList.of();
        }

        return Arrays.stream(DatabaseDriver.values())
                .filter(driver -> driver.getDatabaseType() == databaseType)
                .collect(ImmutableList.toImmutableList());
    }

    public JdbcUrlParser getJdbcUrlParser() {
        return this.jdbcUrlParser;
    }

    /**
     * True only for the H2 constant with a description beginning "H2 Database Engine 1.3" or "H2
     * Database Engine 1.4".
     */
    public static boolean isH2version1(DatabaseDriver databaseDriver) {
        return databaseDriver == H2 && (
                databaseDriver.getDriverInfo().startsWith("H2 Database Engine 1.3") ||
                databaseDriver.getDriverInfo().startsWith("H2 Database Engine 1.4"));
    }
    
    /**
     * Plain negation of the check above, so it is also true for any non-H2 driver and for an
     * "unknown" description.
     */
    public static boolean isH2version2AndGreater(DatabaseDriver databaseDriver) {
        return !isH2version1(databaseDriver);
    }

    /**
     * Compares the first dotted triple of digits in H2's description with 2.5.252; non-H2 drivers
     * and descriptions without a triple give false.
     */
    public static boolean isH2version2_5_252AndGreater(DatabaseDriver databaseDriver) {
        if (databaseDriver != H2) {
            return false;
        }

        // Extract version from driver info using regex
        Pattern versionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher matcher = versionPattern.matcher(databaseDriver.getDriverInfo());

        if (!matcher.find()) {
            return false; // Can't determine version
        }

        int[] version = {
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3))
        };

        int[] minimum = {2, 5, 252};

        // Arrays.compare is lexicographic: "H2 2.2.224" gives {2,2,224}, where 2 < 5 in the second
        // slot, so false; {2,5,252} itself gives 0, so true.
        return Arrays.compare(version, minimum) >= 0;
    }

    /**
     * Maps each type that requires a database connection to its drivers; such a type with no
     * drivers maps to an empty list.
     */
    public static Map<DatabaseType, List<DatabaseDriver>> getByDatabaseType() {
        return DatabaseType.getAllTypes().stream()
                .filter(DatabaseType::requiresDbConnection)
                .collect(Collectors.toMap(
                        Function.identity(),
                        DatabaseDriver::findAllByDatabaseType));
    }

    /**
     * Declared after the constants, since Set.of rejects null elements and the constants must
     * already exist.
     */
    private static final Set<DatabaseDriver> MS_JDBC_DRIVERS = Set.of(MSSQL_MICROSOFT, SYNAPSE, FABRIC_WAREHOUSE);

    public static boolean usesMicrosoftJdbcDriver(DatabaseDriver databaseDriver) {
        // The null check is needed because contains(null) on a Set.of set throws
        // NullPointerException.
        return databaseDriver != null && MS_JDBC_DRIVERS.contains(databaseDriver);
    }
}
