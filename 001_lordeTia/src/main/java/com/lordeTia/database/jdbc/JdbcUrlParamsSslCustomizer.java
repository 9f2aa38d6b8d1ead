/*
 * Rewrites a JDBC URL parameter string to match SSL settings. With no Encryption, MySQL-family
 * drivers go through MySqlJdbcParams and the others are returned untouched. With an Encryption,
 * getJdbcUrlParams picks a driver-specific JdbcUrlParams wrapper, useSSL applies the settings, and
 * toString renders the result, which is logged beside the input.
 */
package com.lordeTia.database.jdbc;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.Encryption;
import com.lordeTia.database.jdbc.driver.aurora_mysql.AuroraMySqlJdbcParams;
import com.lordeTia.database.jdbc.driver.jtds.SqlServerJtdsJdbcParams;
import com.lordeTia.database.jdbc.driver.mariadb.MySqlJdbcParams;
import com.lordeTia.database.jdbc.driver.postgesql.PostgreSqlJdbcParams;
import com.lordeTia.database.jdbc.driver.sqlserver.SqlServerJdbcParams;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add optional SSL parameters.
 */
public class JdbcUrlParamsSslCustomizer {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The Optional itself must be non-null, since isEmpty is called on it first.
     */
    public String tweakJdbcUrlParams(DatabaseDriver databaseDriver, Optional<Encryption> encryption, String jdbcUrlParams) {

        if (encryption.isEmpty()) {
            if (databaseDriver == DatabaseDriver.MYSQL || databaseDriver == DatabaseDriver.MYSQL_AWS_WRAPPER) {
                // without encryption settings, MySQL gets SSL disabled unless the params configure it
                return (new MySqlJdbcParams(jdbcUrlParams)).useSslModeDisableUnlessConfigured().toString();
            }
            return jdbcUrlParams;
        }

        logger.info("Tweaking JDBC URL params to reflect SSL settings.");

        // The wrapper must be chosen before useSSL, which is declared on the shared JdbcUrlParams
        // interface and implemented per driver family.
        final JdbcUrlParams params = getJdbcUrlParams(databaseDriver, jdbcUrlParams);

        final String newJdbcUrlParams = params
                .useSSL(encryption.get()).toString();

        logger.info("Tweaked JDBC URL params: {} => {}", jdbcUrlParams, newJdbcUrlParams);

        return newJdbcUrlParams;
    }

    /**
     * MySQL and its AWS wrapper share one class, as do Synapse with the Microsoft SQL Server
     * driver and PostgreSQL with its AWS wrapper; every other driver, a null one included, falls
     * through to GenericJdbcUrlParams.
     */
    private JdbcUrlParams getJdbcUrlParams(DatabaseDriver databaseDriver, String params) {

        if (databaseDriver == DatabaseDriver.MSSQL_JTDS) {
            return new SqlServerJtdsJdbcParams(params);
        }

        if (databaseDriver == DatabaseDriver.SYNAPSE || databaseDriver == DatabaseDriver.MSSQL_MICROSOFT) {
            return new SqlServerJdbcParams(params);
        }

        if (databaseDriver == DatabaseDriver.MYSQL || databaseDriver == DatabaseDriver.MYSQL_AWS_WRAPPER) {
            return new MySqlJdbcParams(params);
        }

        if (databaseDriver == DatabaseDriver.MYSQL_AURORA) {
            return new AuroraMySqlJdbcParams(params);
        }

        if (databaseDriver == DatabaseDriver.POSTGRES || databaseDriver == DatabaseDriver.POSTGRES_AWS_WRAPPER) {
            return new PostgreSqlJdbcParams(params);
        }

        return new GenericJdbcUrlParams(params);
    }
}
