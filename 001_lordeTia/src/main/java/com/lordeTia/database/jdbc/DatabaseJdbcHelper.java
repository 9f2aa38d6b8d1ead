/*
 * Adapts JDBC URLs, their parameter strings and user names to the needs of each supported driver
 * before a connection is made. tweakJdbcUrlParams is the main entry point. It parses the parameter
 * string into a driver-specific params object, applies H2 flags, SQL Server domain, Unicode,
 * NTLMv2 and OAuth options, Snowflake schema, database, authentication and proxy settings, or
 * MySQL-to-MariaDB rewriting, and then returns the rebuilt string. splitUrlAndParams separates H2
 * settings from the URL so JdbcUrlAndParams can recombine them later, and getUser strips the
 * domain from SQL Server domain logins. The private helpers change the params object in place and
 * use the resulting string only for logging.
 */
package com.lordeTia.database.jdbc;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.jdbc.driver.h2.H2JdbcParams;
import com.lordeTia.database.jdbc.driver.jtds.SqlServerJtdsJdbcParams;
import com.lordeTia.database.jdbc.driver.jtds.SqlServerUserName;
import com.lordeTia.database.jdbc.driver.mariadb.MariaDbDriverMigration;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeAuthenticationChoice;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeJdbcParams;
import com.lordeTia.database.jdbc.driver.sqlserver.SqlServerJdbcParams;
import com.lordeTia.mirrordb.config.Proxy;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseJdbcHelper {

    /**
     * Static, so the nested record, which has no outer instance, can log too.
     */
    private final static Logger logger = LoggerFactory.getLogger(DatabaseJdbcHelper.class);

    public static final boolean SQL_SERVER_DEFAULT_NTLM2_FOR_WINDOWS_AUTH = true;

    /**
     * Each branch parses jdbcUrlParams into a fresh params object and returns its toString, so
     * order and encoding of the result follow that object. Drivers matching no branch get the
     * input back unchanged. Arguments unrelated to the chosen driver are ignored; for example,
     * warehouse matters only for the Fabric warehouse driver.
     */
    public String tweakJdbcUrlParams(DatabaseDriver databaseDriver,
                                     String user,
                                     String jdbcUrlParams,
                                     Optional<Boolean> useNtlm2,
                                     Optional<Boolean> useUnicode,
                                     String schema,
                                     String database,
                                     String warehouse,
                                     Proxy proxy,
                                     String applicationName,
                                     Optional<SnowflakeAuthenticationChoice> snowflakeAuthentication,
                                     Optional<AzureAuthenticationChoice> azureAuthenticationChoice,
                                     boolean useJdbcTypes,
                                     DatabaseType databaseType) {
        if (databaseDriver == DatabaseDriver.H2) {
            logger.info("Tweaking JDBC params: {}", jdbcUrlParams);
            // MVCC applies only to H2 1.x and case-insensitive identifiers only to 2.x and later.
            // Legacy mode needs both a mirror database and H2 2.5.252 or later, so a config
            // database on that version gets no legacy mode.
            H2JdbcParams h2JdbcParams =
                    new H2JdbcParams(jdbcUrlParams)
                            .useMvcc(DatabaseDriver.isH2version1(databaseDriver))
                            .useCaseInsensitiveIdentifiers(DatabaseDriver.isH2version2AndGreater(databaseDriver))
                            .useLegacyMode(databaseType == DatabaseType.MIRROR && DatabaseDriver.isH2version2_5_252AndGreater(databaseDriver));
            String tweakedParams = h2JdbcParams.toString();
            logger.info("Tweaked JDBC params: {}", tweakedParams);

            return tweakedParams;
        } else if (databaseDriver == DatabaseDriver.MSSQL_JTDS) {
            SqlServerJtdsJdbcParams sqlServerJtdsJdbcParams = new SqlServerJtdsJdbcParams(jdbcUrlParams);

            // All three steps mutate the same object; NTLMv2 runs last and skips itself when the
            // parameter is already present.
            tweakSqlServerDomainJtds(sqlServerJtdsJdbcParams, user);
            tweakUseUnicodeJtds(sqlServerJtdsJdbcParams, useUnicode, useJdbcTypes);
            tweakSqlServerUseNtlm2Jtds(sqlServerJtdsJdbcParams, user, useNtlm2);

            return sqlServerJtdsJdbcParams.toString();
        } else if (DatabaseDriver.usesMicrosoftJdbcDriver(databaseDriver)) {
            SqlServerJdbcParams sqlServerJdbcParams = new SqlServerJdbcParams(jdbcUrlParams);

            tweakSqlServerDomainMicrosoft(sqlServerJdbcParams, user);
            tweakUseUnicodeMicrosoft(sqlServerJdbcParams, useUnicode, useJdbcTypes);
            sqlServerJdbcParams.setApplicationName(applicationName);

            // For the Fabric warehouse driver the warehouse name is used as the database; every
            // other Microsoft-driver target uses database.
            sqlServerJdbcParams.setDatabaseName(databaseDriver == DatabaseDriver.FABRIC_WAREHOUSE ? warehouse : database);

            tweakSqlServerUseNtlm2Microsoft(sqlServerJdbcParams, user, useNtlm2);
            // Runs after NTLMv2 and changes authentication only for an OAUTH choice.
            tweakSqlServerUseOAuth(sqlServerJdbcParams, azureAuthenticationChoice);

            return sqlServerJdbcParams.toString();
        } else if (databaseDriver == DatabaseDriver.SNOWFLAKE) {
            logger.info("Tweaking JDBC params to use schema: {}", schema);
            SnowflakeJdbcParams snowflakeJdbcParams = new SnowflakeJdbcParams(jdbcUrlParams);
            snowflakeJdbcParams.useSchema(schema);

            logger.info("Tweaking JDBC params to use database: {}", database);
            snowflakeJdbcParams.useDatabase(database);

            logger.info("Tweaking JDBC params to reflect authentication schema: {}", snowflakeAuthentication.map(it -> it.toString().toLowerCase()).orElse("-"));
            snowflakeJdbcParams.useAuthenticationSchema(snowflakeAuthentication);

            logger.info("Tweaking JDBC params to reflect proxy settings: {}", database);
            // The boolean form is called for both states; host, port and credentials are added
            // only when the proxy is enabled.
            snowflakeJdbcParams.useProxy(proxy.isEnabled());

            if (proxy.isEnabled()) {
                snowflakeJdbcParams.useProxy(proxy.getHost(),
                        proxy.getPort(),
                        proxy.getUser(),
                        proxy.getPassword());
            }

            String newJdbcUrlParams = snowflakeJdbcParams.toString();
            logger.info("Tweaked JDBC params: {}", newJdbcUrlParams);

            return newJdbcUrlParams;
        } else if (databaseDriver == DatabaseDriver.MYSQL) {

            logger.info("Tweaking MySQL JDBC params so that they are compatible with MariaDB driver. " +
                    "In LordeTia 4.13.0, we have migrated from MySQL driver to MariaDB driver.");
            // Only the parameter string is rewritten here; the URL itself is left as given.
            String newJdbcUrlParams = new MariaDbDriverMigration().tweakParams(jdbcUrlParams);

            logger.info("Tweaked JDBC params: {}", newJdbcUrlParams);

            return newJdbcUrlParams;
        }

        return jdbcUrlParams;
    }

    /**
     * For H2, everything from the first semicolon onward counts as settings and keeps its leading
     * semicolon. For example, jdbc:h2:file:/db;MODE=Oracle splits into jdbc:h2:file:/db and
     * ;MODE=Oracle, with ';' as separator. A URL without a semicolon keeps empty params, and other
     * drivers keep the whole URL with empty params and separator.
     */
    public JdbcUrlAndParams splitUrlAndParams(DatabaseDriver databaseDriver, String jdbcUrl) {
        if (databaseDriver == DatabaseDriver.H2) {
            String urlToUse = jdbcUrl;
            String paramsToUse = "";

            int semicolonIdx = jdbcUrl.indexOf(";");
            if (semicolonIdx != -1) {
                urlToUse = jdbcUrl.substring(0, semicolonIdx);
                paramsToUse = jdbcUrl.substring(semicolonIdx);
            }
            return new JdbcUrlAndParams(urlToUse, paramsToUse, ";");
        } else {
            return new JdbcUrlAndParams(jdbcUrl, "", "");
        }
    }

    public String tweakJdbcUrl(DatabaseDriver databaseDriver, String jdbcUrl) {
        // H2 1.x and every other driver get the URL back unchanged.
        if (databaseDriver == DatabaseDriver.H2 && DatabaseDriver.isH2version2AndGreater(databaseDriver)) {
            // turn the file URI form into a plain file path
            String jdbcUrlToUse;
            if (SystemUtils.IS_OS_WINDOWS) {
                jdbcUrlToUse = jdbcUrl.replaceFirst("jdbc:h2:file:///", "jdbc:h2:file:");
            } else {
                jdbcUrlToUse = jdbcUrl.replaceFirst("jdbc:h2:file:///", "jdbc:h2:file:/");
            }


            logger.info("Tweaked JDBC URL: {} => {}", jdbcUrl, jdbcUrlToUse);

            return jdbcUrlToUse;
        }

        return jdbcUrl;
    }

    /**
     * The callback appends the domain to the given params object and returns its new string, which
     * is used only for logging.
     */
    private void tweakSqlServerDomainJtds(SqlServerJtdsJdbcParams jdbcUrlParams, String user) {
        tweakSqlServerDomain(user, domain -> {
            jdbcUrlParams.appendDomain(domain);
            return jdbcUrlParams.toString();
        });
    }

    private void tweakSqlServerDomainMicrosoft(SqlServerJdbcParams jdbcUrlParams, String user) {
        tweakSqlServerDomain(user, domain -> {
            jdbcUrlParams.appendDomain(domain);
            return jdbcUrlParams.toString();
        });
    }

    /**
     * Does nothing unless SqlServerUserName recognises the user as a domain login; the callback
     * does the actual change.
     */
    private void tweakSqlServerDomain(String user, Function<String, String> domainAppender) {
        SqlServerUserName sqlServerUserName = new SqlServerUserName(user);
        if (sqlServerUserName.isDomainUserName()) {
            String domain = sqlServerUserName.getDomain();
            logger.info("Tweaking JDBC params to use '{}' domain so that we can connect SQL Server through Windows authentication.", domain);

            String newJdbcUrlParams = domainAppender.apply(domain);

            logger.info("Tweaked JDBC params: {}", newJdbcUrlParams);
        }
    }

    /**
     * Adds NTLMv2 when it is explicitly requested, or when no choice was given and the user is a
     * domain login, but never when the params already set it. An empty useNtlm2 with a domain user
     * adds it, while Optional.of(false) never does.
     */
    private void tweakSqlServerUseNtlm2Jtds(SqlServerJtdsJdbcParams jdbcUrlParams, String user, Optional<Boolean> useNtlm2) {
        SqlServerUserName sqlServerUserName = new SqlServerUserName(user);
        if (
                (useNtlm2.isEmpty() && sqlServerUserName.isDomainUserName() ||
                        useNtlm2.isPresent() && useNtlm2.get()) &&
                        !jdbcUrlParams.useNtlm2IsSet()
        ) {
            logger.info("Tweaking JDBC params to send NTLMv2 responses.");

            String newJdbcUrlParams = jdbcUrlParams
                    .useNtlm2()
                    .toString();

            logger.info("Tweaked JDBC params: {}", newJdbcUrlParams);
        }
    }

    private void tweakSqlServerUseNtlm2Microsoft(SqlServerJdbcParams jdbcUrlParams, String user, Optional<Boolean> useNtlm2) {
        SqlServerUserName sqlServerUserName = new SqlServerUserName(user);
        // An explicit choice wins, otherwise a domain user name decides, and a value already in the URL wins.
        if ((useNtlm2.isEmpty() && sqlServerUserName.isDomainUserName() || useNtlm2.isPresent() && useNtlm2.get())
                && !jdbcUrlParams.useNtlm2IsSet()) {
            logger.info("Tweaking JDBC params to send NTLMv2 responses.");

            String newJdbcUrlParams = jdbcUrlParams
                .useNtlm2()
                .toString();

            logger.info("Tweaked JDBC params: {}", newJdbcUrlParams);
        }
    }

    /**
     * An empty choice or any value other than OAUTH leaves authentication as parsed from the URL.
     */
    private void tweakSqlServerUseOAuth(SqlServerJdbcParams sqlServerJdbcParams, Optional<AzureAuthenticationChoice> authenticationChoice) {
        authenticationChoice.ifPresent(authentication -> {
            if (authentication == AzureAuthenticationChoice.OAUTH) {
                logger.info("Tweaking JDBC params to use OAuth2 (Service Principal).");
                sqlServerJdbcParams.setAuthentication(SqlServerJdbcParams.Authentication.AUTHENTICATION_AD_SERVICE_PRINCIPAL);
                logger.info("Tweaked JDBC params: {}", sqlServerJdbcParams);
            }
        });
    }

    /**
     * The params string is captured before the change, so the log shows the before and after
     * values.
     */
    private void tweakUseUnicodeJtds(SqlServerJtdsJdbcParams jdbcUrlParams, Optional<Boolean> useUnicode, boolean useJdbcTypes) {
        tweakUseUnicode(DatabaseDriver.MSSQL_JTDS, jdbcUrlParams.toString(), useUnicode, useJdbcTypes, (useUnicodeEnabled) -> jdbcUrlParams.sendStringsAsUnicode(useUnicodeEnabled).toString());
    }

    private void tweakUseUnicodeMicrosoft(SqlServerJdbcParams jdbcUrlParams, Optional<Boolean> useUnicode, boolean useJdbcTypes) {
        tweakUseUnicode(DatabaseDriver.MSSQL_MICROSOFT, jdbcUrlParams.toString(), useUnicode, useJdbcTypes, (useUnicodeEnabled) -> jdbcUrlParams.sendStringsAsUnicode(useUnicodeEnabled).toString());
    }

    /**
     * Nothing happens when useUnicode is empty, so any existing setting in the URL stays. When it
     * is set, the Microsoft driver with JDBC types always sends false. For example, useUnicode
     * true with useJdbcTypes true writes false for MSSQL_MICROSOFT, while jTDS writes true.
     */
    private void tweakUseUnicode(DatabaseDriver databaseDriver, String jdbcUrlParams, Optional<Boolean> useUnicode, boolean useJdbcTypes, Function<Boolean, String> sendStringsAsUnicodeAppender) {
        if (useUnicode.isPresent()) {
            boolean disableSendStringParam = databaseDriver == DatabaseDriver.MSSQL_MICROSOFT && useJdbcTypes;
            boolean sendStringParametersAsUnicode = (!disableSendStringParam && useUnicode.get());

            if (disableSendStringParam) {
                logger.info("LordeTia set JDBC Types into PreparedStatements => Parameter 'sendStringParametersAsUnicode' can be disabled.");
                logger.info("Tweaking JDBC URL params to disable 'sendStringParametersAsUnicode'.");
            } else {
                logger.info("Tweaking JDBC URL params to reflect useUnicode settings.");
            }

            String newJdbcUrlParams = sendStringsAsUnicodeAppender.apply(sendStringParametersAsUnicode);

            logger.info("Tweaked JDBC URL params: {} => {}", jdbcUrlParams, newJdbcUrlParams);
        }
    }

    /**
     * Only the 'mssql' and 'synapse' types, compared ignoring case, lose the domain; other types
     * and non-domain names are returned unchanged.
     */
    public String getUser(String dbType, String user) {
        if ("mssql".equalsIgnoreCase(dbType) || "synapse".equalsIgnoreCase(dbType)) {
            SqlServerUserName sqlServerUserName = new SqlServerUserName(user);

            if (sqlServerUserName.isDomainUserName()) {
                return new SqlServerUserName(user).getUsernameWithoutDomain();
            }
        }

        return user;
    }

    /**
     * Holds a URL, the params split off from it, and the separator placed between those params and
     * extra ones.
     */
    public record JdbcUrlAndParams(String jdbcUrl, String jdbcParams, String separator) {

        /**
         * With no stored params, the extra ones are returned alone; otherwise the two are joined
         * with the separator, so ';MODE=Oracle' plus 'A=1' gives ';MODE=Oracle;A=1'.
         */
        public String jdbcUrlParams(String anotherParams) {
            if ("".equals(jdbcParams)) {
                return anotherParams;
            }

            logger.info("Appending params: {}", jdbcParams);

            String result = jdbcParams + separator + anotherParams;

            logger.info("Appended params. Result: {}", result);


            return result;
        }

    }

    /**
     * Separates config databases from mirror databases; here only MIRROR affects H2 legacy mode.
     */
    public enum DatabaseType {
        CONFIG,
        MIRROR
    }
}
