/*
 * Turns a SQL Server JDBC URL into a DatabaseConnectionInfo. After the prefix, the text up to the
 * first semicolon is split into server, instance and port, and everything from that semicolon on
 * goes to GenericJdbcParams. The instanceName and portNumber parameters then replace what the
 * server part gave. The database name is taken from databaseName, then from database, and is
 * otherwise empty. The driver's database type code and its own code are copied onto the result.
 */
package com.lordeTia.database.jdbc.driver.sqlserver;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.jdbc.GenericJdbcParams;
import com.lordeTia.database.jdbc.JdbcUrlParser;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;

/**
 * Parses a Microsoft JDBC driver URL, "jdbc:sqlserver://server[\instance][:port][;key=value]*",
 * where the database is given by the databaseName (or database) parameter.
 */
public class SqlServerJdbcUrlParser implements JdbcUrlParser {

    private static final String PREFIX = "jdbc:sqlserver://";

    @Override
    public DatabaseConnectionInfo parse(DatabaseDriver databaseDriver, String jdbcUrl) {
        // parse checks supports itself, so a null URL or one from another driver ends in
        // IllegalStateException before any substring call.
        if (!supports(jdbcUrl)) {
            throw new IllegalStateException("Cannot parse JDBC URL with this parser.");
        }
        String rest = jdbcUrl.substring(PREFIX.length());
        int paramsIdx = rest.indexOf(';');
        String serverPart = paramsIdx >= 0 ? rest.substring(0, paramsIdx) : rest;
        // The parameter text keeps its leading semicolon. When the URL has no semicolon, an empty
        // string is passed.
        GenericJdbcParams params = new GenericJdbcParams(paramsIdx >= 0 ? rest.substring(paramsIdx) : "", ";", ";", false);

        String port = "";
        // The port is cut off at the last colon before the instance is split off, so
        // "db1\SQLEXPRESS:1433" gives port "1433" and then instance "SQLEXPRESS" on server "db1".
        // The port stays text, is not checked, and is empty when there is no colon.
        int portIdx = serverPart.lastIndexOf(':');
        if (portIdx >= 0) {
            port = serverPart.substring(portIdx + 1);
            serverPart = serverPart.substring(0, portIdx);
        }
        String instance = "";
        int instanceIdx = serverPart.indexOf('\\');
        if (instanceIdx >= 0) {
            instance = serverPart.substring(instanceIdx + 1);
            serverPart = serverPart.substring(0, instanceIdx);
        }
        // URL parameters win over the server part: "db1:1433;portNumber=1500" yields port "1500".
        if (params.contains("instanceName")) {
            instance = params.get("instanceName");
        }
        if (params.contains("portNumber")) {
            port = params.get("portNumber");
        }

        DatabaseConnectionInfo info = new DatabaseConnectionInfo();
        info.setType(databaseDriver.getDatabaseType().getCode());
        info.setDatabaseDriver(databaseDriver.getCode());
        info.setServer(serverPart);
        info.setPort(port);
        info.setInstance(instance);
        info.setDatabase(params.getOrDefault("databaseName", params.getOrDefault("database", "")));
        return info;
    }

    @Override
    public boolean supports(String jdbcUrl) {
        return jdbcUrl != null && jdbcUrl.startsWith(PREFIX);
    }
}
